/*
 * Login event recording the method used and whether it succeeded; each put returns this, so calls
 * chain.
 */
package bef.rest.befrest.eventTracker;

public class LoginEvent extends BaseEventTracker {

    private static final String LOGIN_METHOD = "LOGIN_METHOD";
    private static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";

    public LoginEvent() {
        super(EventType.LOGIN, EventType.LOGIN.name());
    }

    public LoginEvent putMethod(String method) {
        putCustomAttribute(LOGIN_METHOD, method);
        return this;
    }

    /**
     * The boolean autoboxes to Boolean, which writeToParcel tags BOOLEAN and writes as 1 or 0.
     */
    public LoginEvent putSuccess(boolean success) {
        putCustomAttribute(LOGIN_SUCCESS, success);
        return this;
    }
}
