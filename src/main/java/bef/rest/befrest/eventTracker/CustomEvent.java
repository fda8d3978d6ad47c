package bef.rest.befrest.eventTracker;

/**
 * You can record any custom event you would like to track using this
 */
public class CustomEvent extends BaseEventTracker {


    /**
     * A null name throws NullPointerException; otherwise the validator limits its length.
     */
    public CustomEvent(String name) {
        super(EventType.CUSTOM, name);
    }

    /**
     * Adds an attribute to this event.
     *
     * @param key   Attribute key.
     * @param value Attribute value.
     * @return this event.
     */
    public CustomEvent putAttribute(String key, Object value) {
        // Invalid keys and null values are dropped silently, and the same key overwrites its
        // earlier value.
        putCustomAttribute(key, value);
        return this;
    }

}
