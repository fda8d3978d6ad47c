/*
 * Maps a notification's JSON text onto Java fields. parseNotificationObject runs Gson over the raw
 * string and fills each field from the JSON key named in its SerializedName annotation, so
 * "small_icon" lands in xSmallIcon. Nested "click", "extra_data" and "click_action" values become
 * Click, ExtraDataObject and ClickActionObject instances. The Bitmap field is set and read
 * separately through setIconBitmap and getIconBitmap.
 */
package bef.rest.befrest.dto.notificationObject;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NotificationObject implements Serializable {
    @SerializedName("id")
    private String xId;
    @SerializedName("title")
    private String xTitle;
    @SerializedName("body")
    private String xBody;
    @SerializedName("group")
    private String xGroup;
    @SerializedName("small_icon")
    private String xSmallIcon;
    @SerializedName("icon")
    private String xIcon;
    @SerializedName("sound")
    private String xSound;
    @SerializedName("click")
    private Click click;
    @SerializedName("extra_data")
    private List<ExtraDataObject> extraDataObjects;
    @SerializedName("click_action")
    private List<ClickActionObject> clickActions = null;
    @Expose(serialize = false, deserialize = false)
    private Bitmap iconBitmap;

    public String getId() {
        return xId;
    }

    public String getSound() {
        return xSound;
    }

    public String getTitle() {
        return xTitle;
    }

    public String getBody() {
        return xBody;
    }

    public String getGroup() {
        return xGroup;
    }

    public String getSmallIcon() {
        return xSmallIcon;
    }

    public String getIcon() {
        return xIcon;
    }


    public Click getClick() {
        return click;
    }

    /**
     * Null when the JSON has no "extra_data" key; nothing here replaces a missing list with an
     * empty one.
     */
    public List<ExtraDataObject> getExtraDataObjects() {
        return extraDataObjects;
    }


    /**
     * Null when the JSON has no "click_action" key, because Gson leaves an absent key's field at
     * its initial value.
     */
    public List<ClickActionObject> getClickActions() {
        return clickActions;
    }


    /**
     * Setter names follow the x-prefixed field names rather than the getter names, so setxId pairs
     * with getId.
     */
    public void setxId(String id) {
        this.xId = id;
    }

    public void setxTitle(String xTitle) {
        this.xTitle = xTitle;
    }

    public void setxBody(String xBody) {
        this.xBody = xBody;
    }

    public void setxGroup(String xGroup) {
        this.xGroup = xGroup;
    }

    public void setxSmallIcon(String xSmallIcon) {
        this.xSmallIcon = xSmallIcon;
    }

    public void setxIcon(String xIcon) {
        this.xIcon = xIcon;
    }

    public void setxSound(String xSound) {
        this.xSound = xSound;
    }

    public void setClick(Click click) {
        this.click = click;
    }

    public void setExtraDataObjects(List<ExtraDataObject> extraDataObjects) {
        this.extraDataObjects = extraDataObjects;
    }

    public void setClickActions(List<ClickActionObject> clickActions) {
        this.clickActions = clickActions;
    }


    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    /**
     * Builds a new Gson instance on each call. It returns null for null or empty input and throws
     * JsonSyntaxException when the text is malformed JSON.
     */
    public static NotificationObject parseNotificationObject(String rawNotification) {
        return new Gson().fromJson(rawNotification, NotificationObject.class);
    }
}
