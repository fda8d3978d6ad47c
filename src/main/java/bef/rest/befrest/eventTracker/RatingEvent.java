/*
 * Rating event holding an integer rating plus the rated content's name, type and id, each under
 * its own RATE_ key; puts return this for chaining.
 */
package bef.rest.befrest.eventTracker;

public class RatingEvent extends BaseEventTracker {

    private static final String RATE_RATING = "RATE_RATING";
    private static final String RATE_CONTENT_NAME = "RATE_CONTENT_NAME";
    private static final String RATE_CONTENT_TYPE = "RATE_CONTENT_TYPE";
    private static final String RATE_CONTENT_ID= "RATE_CONTENT_ID";

    public RatingEvent() {
        super(EventType.RATE, EventType.RATE.name());
    }

    /**
     * The int autoboxes to Integer, so writeToParcel tags it INTEGER. No range is enforced, so 0
     * or a negative rating is stored as given.
     */
    public RatingEvent putRating(int rating){
        putCustomAttribute(RATE_RATING, rating);
        return this;
    }

    public RatingEvent putContentName(String contentName){
        putCustomAttribute(RATE_CONTENT_NAME, contentName);
        return this;
    }

    public RatingEvent putContentType(String contentType){
        putCustomAttribute(RATE_CONTENT_TYPE, contentType);
        return this;
    }
    public RatingEvent putContentId(String contentId){
        putCustomAttribute(RATE_CONTENT_ID, contentId);
        return this;
    }

}
