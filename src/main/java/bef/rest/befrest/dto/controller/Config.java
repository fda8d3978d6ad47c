package bef.rest.befrest.dto.controller;

/**
 * One entry of a config push; Gson reads the value as a String, Boolean, Double or list.
 */
public class Config {
    private String key;
    /**
     * A JSON number arrives as a Double even when it is whole, so 20000 reads as 20000.0.
     */
    private Object value;
    private long ttl;

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public long getTtl() {
        return ttl;
    }
}
