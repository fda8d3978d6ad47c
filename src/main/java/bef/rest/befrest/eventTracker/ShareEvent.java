/*
 * Share event recording how content was shared and the content's name, type and id. Each put
 * stores one string attribute under a SHARE_ key and returns this.
 */
package bef.rest.befrest.eventTracker;

public class ShareEvent extends BaseEventTracker {

    private static final String SHARE_METHOD = "SHARE_METHOD";
    private static final String SHARE_CONTENT_NAME = "SHARE_CONTENT_NAME";
    private static final String SHARE_CONTENT_TYPE = "SHARE_CONTENT_TYPE";
    private static final String SHARE_CONTENT_ID = "SHARE_CONTENT_ID";

    public ShareEvent() {
        super(EventType.SHARE, EventType.SHARE.name());
    }

    /**
     * Calling a put twice keeps only the last value, since attributes live in a map keyed by these
     * constants.
     */
    public ShareEvent putMethod(String method){
        putCustomAttribute(SHARE_METHOD, method);
        return this;
    }
    public ShareEvent putContentName(String contentName){
        putCustomAttribute(SHARE_CONTENT_NAME, contentName);
        return this;
    }
    public ShareEvent putContentType(String contentType){
        putCustomAttribute(SHARE_CONTENT_TYPE, contentType);
        return this;
    }
    public ShareEvent putContentId(String contentId){
        putCustomAttribute(SHARE_CONTENT_ID, contentId);
        return this;
    }
}
