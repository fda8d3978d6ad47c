/*
 * Holds what a notification click does: a Target action kind and a Payload, both exposed only
 * through getters.
 */
package bef.rest.befrest.dto.notificationObject;

import java.io.Serializable;

public class Click implements Serializable {
    private Target target;
    private Payload payload;

    public Target getTarget() {
        return target;
    }

    public Payload getPayload() {
        return payload;
    }
}
