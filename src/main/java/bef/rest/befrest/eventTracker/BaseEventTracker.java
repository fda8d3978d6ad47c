package bef.rest.befrest.eventTracker;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import bef.rest.befrest.utils.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class for defining an event. This class
 * can be extended to create custom events with many different kinds of
 * attributes.
 */

@SuppressWarnings("WeakerAccess")
public class BaseEventTracker implements Parcelable {
    private EventType typeTracker;
    private String name;
    /**
     * Shared by every event; it trims names and gates attribute insertion.
     */
    private final EventValidator validator = new EventValidator(20, 100, false);

    private EventAttribute eventAttribute;
    private static final int DOUBLE = 0;
    private static final int STRING = 1;
    private static final int INTEGER = 2;
    private static final int BOOLEAN = 3;


    /**
     * A null name fails right away. Other names are passed through the validator before they are
     * stored.
     */
    BaseEventTracker(EventType typeTracker, String name) {
        if (name == null) {
            throw new NullPointerException("name must not be null");
        }

        this.name = validator.limitStringLength(name);

        this.typeTracker = typeTracker;
        this.eventAttribute = new EventAttribute();
    }


    /**
     * Adds a custom attribute to this event. Invalid keys and null values are ignored.
     *
     * @param key   Attribute key.
     * @param value Attribute value.
     */
    public void putCustomAttribute(String key, Object value) {

        // The validator check runs first, so a rejected insert never reaches the key and null
        // checks in EventAttribute.
        if (!validator.isFullMap(eventAttribute.attributes, key)) {
            eventAttribute.put(key, value);
        }
    }

    public String getName() {
        return name;
    }

    public EventType getTypeTracker() {
        return typeTracker;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. A type tag other than STRING,
     * DOUBLE, INTEGER or BOOLEAN leaves the value null, which put then drops.
     */
    protected BaseEventTracker(Parcel in) {
        eventAttribute = new EventAttribute();
        // valueOf throws if the stored name is not an EventType constant.
        typeTracker = EventType.valueOf(in.readString());
        name = in.readString();
        int mapSize = in.readInt();
        for (int i = 0; i < mapSize; i++) {
            String key = in.readString();
            Object value = null;
            int type = in.readInt();
            if (type == STRING) {
                value = in.readString();
            } else if (type == DOUBLE) {
                value = in.readDouble();
            } else if (type == INTEGER) {
                value = in.readInt();
            } else if (type == BOOLEAN) {
                value = in.readInt() != 0;
            }
            // Values read back go through the same validation as new ones.
            putCustomAttribute(key, value);
        }

    }

    public static final Creator<BaseEventTracker> CREATOR = new Creator<BaseEventTracker>() {
        @Override
        public BaseEventTracker createFromParcel(Parcel in) {
            return new BaseEventTracker(in);
        }

        @Override
        public BaseEventTracker[] newArray(int size) {
            return new BaseEventTracker[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeTracker.name());
        dest.writeString(name);
        // The count covers every attribute; String, Double, Integer and Boolean values get a type
        // tag and value after their key (a Boolean as the int 1 or 0).
        dest.writeInt(eventAttribute.attributes.size());
        for (Map.Entry<String, Object> element : eventAttribute.attributes.entrySet()) {
            dest.writeString(element.getKey());
            if (element.getValue() instanceof String) {
                dest.writeInt(STRING);
                dest.writeString((String) element.getValue());
            } else if (element.getValue() instanceof Double) {
                dest.writeInt(DOUBLE);
                dest.writeDouble((Double) element.getValue());
            } else if (element.getValue() instanceof Integer) {
                dest.writeInt(INTEGER);
                dest.writeInt((Integer) element.getValue());
            } else if (element.getValue() instanceof Boolean) {
                dest.writeInt(BOOLEAN);
                dest.writeInt((Boolean) element.getValue() ? 1 : 0);
            }

        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Base64 of the attribute JSON with line breaks stripped and "E" prepended. For example, {}
     * becomes "E" followed by the Base64 of "{}". The event name and type are not included.
     */
    public String generateTextStream() throws JSONException {
        String json = toJson();
        String encodedJson = Util.encodeToBase64(json);
        encodedJson = encodedJson.replace("\n", "");
        return "E" + encodedJson;
    }

    private String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> element : eventAttribute.attributes.entrySet()) {
            jsonObject.put(element.getKey(), element.getValue());
        }
        return jsonObject.toString();
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("Event type: ").append(getName()).append("\n");
        for (Map.Entry<String, Object> element : eventAttribute.attributes.entrySet()) {
            res.append(element.getKey()).append(" : ").append(element.getValue());
            res.append("\n");
        }
        return res.toString();
    }


}
