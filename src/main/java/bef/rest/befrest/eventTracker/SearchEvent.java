package bef.rest.befrest.eventTracker;

/**
 * Search event holding the query text.
 */
public class SearchEvent extends BaseEventTracker {

    /**
     * The value keeps the spelling "QEURY", because it is the key that gets stored.
     */
    private static final String SEARCH_QUERY = "SEARCH_QEURY";

    public SearchEvent() {
        super(EventType.SEARCH, EventType.SEARCH.name());
    }

    public SearchEvent putQuery(String query){
        putCustomAttribute(SEARCH_QUERY, query);
        return this;
    }
}
