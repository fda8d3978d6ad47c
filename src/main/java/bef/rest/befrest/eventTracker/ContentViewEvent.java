/*
 * Records a content view with name, type and id attributes. Each put method stores one string
 * attribute under a fixed key and returns this, so calls can be chained. A null argument is
 * dropped by the attribute store instead of being saved.
 */
package bef.rest.befrest.eventTracker;

public class ContentViewEvent extends BaseEventTracker {

    private static final String CONTENT_NAME = "CONTENT_NAME";
    private static final String CONTENT_TYPE = "CONTENT_TYPE";
    private static final String CONTENT_ID = "CONTENT_ID";

    public ContentViewEvent() {
        super(EventType.CONTENT_VIEW, EventType.CONTENT_VIEW.name());
    }

    public ContentViewEvent putContentName(String contentName) {
        putCustomAttribute(CONTENT_NAME, contentName);
        return this;
    }
    public ContentViewEvent putContentType(String contentType) {
        putCustomAttribute(CONTENT_TYPE, contentType);
        return this;
    }
    public ContentViewEvent putContentId(String contentId) {
        putCustomAttribute(CONTENT_ID, contentId);
        return this;
    }
}
