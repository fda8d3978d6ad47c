/*
 * Declares only a nested callback that reports a push token with an integer result code.
 */
package bef.rest.befrest.fcm;

public interface BefrestPushRegistration {
    public interface RegisteredHandler {
        void onComplete(String token,int resultCode);
    }
}
