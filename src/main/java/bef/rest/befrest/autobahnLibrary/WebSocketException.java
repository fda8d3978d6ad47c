package bef.rest.befrest.autobahnLibrary;

/**
 * Checked exception. Its constructor is package-private, so only this package can create it.
 */
public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Ctor.
	 * 
	 * @param message Message of exception.
	 */
	WebSocketException(String message) {
		super(message);
	}
}
