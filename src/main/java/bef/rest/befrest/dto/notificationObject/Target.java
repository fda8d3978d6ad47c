/*
 * Lists the kinds of action a notification click can trigger.
 */
package bef.rest.befrest.dto.notificationObject;

import java.io.Serializable;

public enum Target implements Serializable {
    SMS, OPEN_ACTIVITY, DIALER, EMAIL, OPEN_APP
}
