/*
 * Stores an event's attributes in a HashMap keyed by name. It logs and discards any entry whose
 * key is invalid or whose value is null.
 */
package bef.rest.befrest.eventTracker;

import bef.rest.befrest.utils.BefrestLog;

import java.util.HashMap;
import java.util.Map;

class EventAttribute {
    private static final String TAG = "EventAttribute";
    Map<String, Object> attributes = new HashMap<>();

    /**
     * A repeated key overwrites the earlier value.
     */
    void put(String key, Object value) {
        if (valid(key)) {
            if (value != null) {
                attributes.put(key, value);
            } else {
                BefrestLog.i(TAG, "value is null");
            }
        }
    }


    /**
     * Keys of 1 to 50 characters pass; a 51-character key is rejected.
     */
    private boolean valid(String name) {
        boolean valid = true;
        if (name == null || name.isEmpty() || name.length() > 50) {
            BefrestLog.i(TAG, "valid:  : " + name + " is invalid");
            valid = false;
        }
        return valid;
    }


}
