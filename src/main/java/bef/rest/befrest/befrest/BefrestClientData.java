package bef.rest.befrest.befrest;

import bef.rest.befrest.utils.BefrestPreferences;

/**
 * Who the client is to the push server: the app id, the channel and its auth, and the FCM sender
 * id that a config push hands on.
 */
public class BefrestClientData {
    private static final String PREF_SENDER_ID = "PREF_SENDER_ID";
    /**
     * Kept in memory only: 0 and null until Befrest.init sets them.
     */
    private long aid;
    private String chId;
    private String auth;

    private BefrestClientData() {
    }

    public static BefrestClientData getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final BefrestClientData instance = new BefrestClientData();
    }

    public void setClientData(long aid, String chId, String auth) {
        this.aid = aid;
        this.chId = chId;
        this.auth = auth;
    }

    public long getAid() {
        return aid;
    }

    public String getChId() {
        return chId;
    }

    public String getAuth() {
        return auth;
    }

    /**
     * The sender id is kept shuffled, as the config push gives it.
     */
    public void setSenderId(String senderId) {
        // Stored in preferences, so it outlives the process, unlike aid, chId and auth.
        BefrestPreferences.saveString(PREF_SENDER_ID, senderId);
    }

    public String getSenderId() {
        // Null when no sender id has been saved.
        return BefrestPreferences.getString(PREF_SENDER_ID, null);
    }
}
