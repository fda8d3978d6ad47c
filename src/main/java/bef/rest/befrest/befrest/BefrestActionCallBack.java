package bef.rest.befrest.befrest;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * CallBack to implement WebSocket Actions
 */
public interface BefrestActionCallBack {

	/*
	 * OnOpen event for WebSocket
	 */
	    void onOpen();

	/*
	 * OnClose event for WebSocket
	 * <p>
	 * Reason code indicates the reason why this WebSocket should be closed.
	 * check <a href="http://tools.ietf.org/html/rfc6455#section-7.4">...</a> for rfc6455 reason codes
	 *
	 * @param code integer reason code, check rfc6455 doc for further details
	 * @param reason human readable text description of the close event
	 */
	    void onClose(int code, String reason);

	/**
	 * Called while connecting
	 */
	    void connecting();

	/**
	 * OnBefrestMessage
	 * <p>
	 * fire whenever this application receives a bunch of messages from Befrest server
	 *
	 * @param befrestMessages contains messages that sent to device
	 */
	    void onBefrestMessage(@NonNull List<BefrestMessage> befrestMessages);
}
