package bef.rest.befrest.models;

/**
 * One occurrence of a report: when it happened and, where given, its data.
 */
public class CustomTimeStamp {
    /**
     * Milliseconds since the epoch. data may be null. Gson writes both fields by reflection when
     * the reports are cached.
     */
    private long ts;
    private String data;

    public CustomTimeStamp(long ts, String data) {
        this.ts = ts;
        this.data = data;
    }
}
