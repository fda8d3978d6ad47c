/*
 * Invite event carrying one optional string attribute, the invite method, under the INVITE_METHOD
 * key; putMethod returns this for chaining.
 */
package bef.rest.befrest.eventTracker;

public class InviteEvent extends BaseEventTracker {

    private static final String INVITE_METHOD = "INVITE_METHOD";

    public InviteEvent() {
        super(EventType.INVITE, EventType.INVITE.name());
    }

    public InviteEvent putMethod(String method) {
        putCustomAttribute(INVITE_METHOD, method);
        return this;
    }
}
