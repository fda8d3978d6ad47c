/*
 * Moves one string key and value between processes through a Parcel and gives them back through
 * the two getters. The Parcel constructor and writeToParcel must keep the same order, key then
 * value.
 */
package bef.rest.befrest.dto.notificationObject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key and value that a notification hands on to what its click opens.
 */
public class ExtraDataObject implements Parcelable {
    private String key;
    private String value;

    /**
     * Reads in writeToParcel's order. Swapping the two reads would swap key and value on arrival.
     */
    protected ExtraDataObject(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtraDataObject> CREATOR = new Creator<ExtraDataObject>() {
        @Override
        public ExtraDataObject createFromParcel(Parcel in) {
            return new ExtraDataObject(in);
        }

        @Override
        public ExtraDataObject[] newArray(int size) {
            return new ExtraDataObject[size];
        }
    };

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
