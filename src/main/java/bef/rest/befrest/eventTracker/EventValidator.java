package bef.rest.befrest.eventTracker;

import bef.rest.befrest.utils.BefrestLog;

import java.util.Map;

/**
 * Limits an event's attributes in number and its strings in length; a limit that is passed throws
 * when failFast is set, else it is logged.
 */
class EventValidator {
    private static final String TAG = "EventValidator";
    private final int maxAttributes;
    private final int maxStringLength;
    private final boolean failFast;

    EventValidator(int maxAttributes, int maxStringLength, boolean failFast) {
        this.maxAttributes = maxAttributes;
        this.maxStringLength = maxStringLength;
        this.failFast = failFast;
    }

    /**
     * value must not be null. With a limit of 3, "hello" comes back as "hel", unless failFast
     * throws first.
     */
    String limitStringLength(String value) {
        if (value.length() <= maxStringLength)
            return value;
        onLimitPassed("String is longer than " + maxStringLength + " characters: " + value);
        return value.substring(0, maxStringLength);
    }

    /**
     * A map at its limit is full for a new key; an existing key can still be replaced.
     */
    boolean isFullMap(Map<String, Object> attributes, String key) {
        // With a limit of 10 and 10 keys held, a new key is refused but one of the 10 is still
        // accepted.
        if (attributes.size() < maxAttributes || attributes.containsKey(key))
            return false;
        onLimitPassed("Event has " + maxAttributes + " attributes already, " + key + " is dropped");
        return true;
    }

    private void onLimitPassed(String message) {
        // A throw here means the caller never gets the cut string or the refusal.
        if (failFast)
            throw new IllegalArgumentException(message);
        BefrestLog.w(TAG, message);
    }
}
