/*
 * Pairs a text label with the Click it triggers; both fields are readable only through getters.
 */
package bef.rest.befrest.dto.notificationObject;

import java.io.Serializable;

public class ClickActionObject implements Serializable {
    private Click click;
    private String label;

    public Click getClick() {
        return click;
    }

    public String getLabel() {
        return label;
    }
}
