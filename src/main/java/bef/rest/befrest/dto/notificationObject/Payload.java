package bef.rest.befrest.dto.notificationObject;

import java.io.Serializable;

/**
 * What a click's target needs to open: a number and text for SMS and the dialer, an address for
 * e-mail, a class name for an activity.
 */
public class Payload implements Serializable {
    /**
     * Fields the chosen target does not use stay null. Only those it reads need to be set.
     */
    private String number;
    private String text;
    private String address;
    private String className;

    public String getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    public String getAddress() {
        return address;
    }

    public String getClassName() {
        return className;
    }
}
