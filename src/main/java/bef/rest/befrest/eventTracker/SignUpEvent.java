/*
 * Sign-up event recording the method and a success flag as attributes; puts return this for
 * chaining.
 */
package bef.rest.befrest.eventTracker;

public class SignUpEvent  extends BaseEventTracker {

    private static final String SIGN_UP_METHOD = "SIGN_UP_METHOD";
    private static final String SIGN_UP_SUCCESS = "SIGN_UP_SUCCESS";

    public SignUpEvent() {
        super(EventType.SIGN_UP, EventType.SIGN_UP.name());
    }

    public SignUpEvent putMethod(String method){
        putCustomAttribute(SIGN_UP_METHOD, method);
        return this;
    }
    /**
     * Stored as a Boolean, so it is parceled as the int 1 or 0.
     */
    public SignUpEvent putSuccess(boolean success){
        putCustomAttribute(SIGN_UP_SUCCESS, success);
        return this;
    }
}
