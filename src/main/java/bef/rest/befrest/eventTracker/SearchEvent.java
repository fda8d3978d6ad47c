package bef.rest.befrest.eventTracker;

/**
 * Search event holding the query text.
 */
public class SearchEvent extends BaseEventTracker {

    /**
     * The key spelling "QEURY" is kept as written, because it is the key that gets stored.
     */
    private static final String SEARCH_QEURY = "SEARCH_QEURY";

    public SearchEvent() {
        super(EventType.SEARCH, EventType.SEARCH.name());
    }

    public SearchEvent putQuery(String query){
        putCustomAttribute(SEARCH_QEURY, query);
        return this;
    }
}
