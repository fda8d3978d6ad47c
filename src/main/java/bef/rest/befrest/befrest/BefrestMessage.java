/*
 * Holds one push message. MessageParser fills the fields from the raw text, and getters and
 * setters expose them. The Parcelable part carries only the type, id, timestamp, decoded data and
 * notification flag, so a message that has been through a Parcel has no raw text, encoded data,
 * config flags or configs. getAckMessage builds the reply the app sends for a received message.
 */
package bef.rest.befrest.befrest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import bef.rest.befrest.dto.controller.Config;

import java.util.List;

/**
 * One push from the server. The raw text is parsed by MessageParser into the other fields; only
 * what the app reads travels in a Parcel.
 */
public class BefrestMessage implements Parcelable {

    public enum MsgType {
        NORMAL, BATCH, TOPIC, GROUP, CONTROLLER
    }

    /**
     * Only the fields in writeToParcel survive parcelling; the rest come back as null or false.
     */
    private String rawMsg;
    private MsgType type;
    private String msgId;
    private String timeStamp;
    private String encodedData;
    private String data;
    private boolean notification;
    private boolean configPush;
    private boolean corrupted;
    private boolean hasSenderId;
    private List<Config> configs;

    public BefrestMessage() {
    }

    public BefrestMessage(String rawMsg) {
        this.rawMsg = rawMsg;
    }

    /**
     * Reads in exactly the order writeToParcel writes: type name, id, timestamp, data, then the
     * notification byte. Changing one side without the other shifts every later field.
     */
    protected BefrestMessage(Parcel in) {
        String typeName = in.readString();
        // A null type name stays null, because valueOf(null) would throw.
        type = typeName == null ? null : MsgType.valueOf(typeName);
        msgId = in.readString();
        timeStamp = in.readString();
        data = in.readString();
        notification = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes by name, so reordering MsgType constants does not change what is read
        // back.
        dest.writeString(type == null ? null : type.name());
        dest.writeString(msgId);
        dest.writeString(timeStamp);
        dest.writeString(data);
        dest.writeByte((byte) (notification ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds CREATOR by name when it rebuilds a BefrestMessage from a Parcel, for example
     * from an array extra in a broadcast.
     */
    public static final Creator<BefrestMessage> CREATOR = new Creator<BefrestMessage>() {
        @Override
        public BefrestMessage createFromParcel(Parcel in) {
            return new BefrestMessage(in);
        }

        @Override
        public BefrestMessage[] newArray(int size) {
            return new BefrestMessage[size];
        }
    };

    /**
     * The ack of this message as the server reads it: "A" and the message id.
     */
    public String getAckMessage() {
        // A message with id "12" is acknowledged as "A12"; a null id gives "Anull".
        return "A" + msgId;
    }

    public String getRawMsg() {
        return rawMsg;
    }

    public MsgType getType() {
        return type;
    }

    public void setType(MsgType type) {
        this.type = type;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getEncodedData() {
        return encodedData;
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean isConfigPush() {
        return configPush;
    }

    public void setConfigPush(boolean configPush) {
        this.configPush = configPush;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public void setCorrupted(boolean corrupted) {
        this.corrupted = corrupted;
    }

    public boolean hasSenderId() {
        return hasSenderId;
    }

    public void setHasSenderId(boolean hasSenderId) {
        this.hasSenderId = hasSenderId;
    }

    public List<Config> getConfigs() {
        return configs;
    }

    public void setConfigs(List<Config> configs) {
        this.configs = configs;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the raw message, encoded data and configs.
        return "BefrestMessage{type=" + type + ", msgId=" + msgId + ", timeStamp=" + timeStamp
                + ", notification=" + notification + ", data=" + data + "}";
    }
}
