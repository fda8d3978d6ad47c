/*
 * Obtains an FCM token for a sender ID and hands it to a callback. The ID is first passed through
 * Shuffler.deshuffle and checked to be numeric. Google Play services and the Befrest Firebase app
 * must then be available, and any failed check returns early. Token retrieval and topic
 * subscription run on a new thread, so the callback runs off the caller's thread.
 */
package bef.rest.befrest.utils;

import android.text.TextUtils;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.fcm.BefrestFirebaseApp;
import bef.rest.befrest.fcm.BefrestPushRegistration;
import bef.rest.befrest.models.AnalyticsType;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseHandler {

    private static final String TAG = "FirebaseHandler";

    public void retrieveFirebaseId(String senderId, BefrestPushRegistration.RegisteredHandler callback) {
        // A null sender ID returns without analytics or callback.
        if (senderId == null){
            return;
        }
        senderId = Shuffler.deshuffle(senderId);
        // deshuffle returns null on failure, and Float.parseFloat(null) throws a
        // NullPointerException that isValidProjectNumber catches, so a failed deshuffle counts as
        // invalid and is reported with -1.
        if (!isValidProjectNumber(senderId)) {
            WatchSdk.reportAnalytics(AnalyticsType.NO_GOOGLE_PLAY_SERVICE, String.valueOf(-1));
            return;
        }
        if (!Util.isGMSInstalledAndEnabled()) {
            BefrestLog.w(TAG, "GMS is not installed. Error Getting token.");
            WatchSdk.reportAnalytics(AnalyticsType.NO_GOOGLE_PLAY_SERVICE, String.valueOf(-6));
            return;
        }
        FirebaseApp firebaseApp = BefrestFirebaseApp.getInstance().getFirebaseApp();
        if (firebaseApp == null) {
            BefrestLog.w(TAG, "Firebase App is null. Error Getting token.");
            return;
        }
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(firebaseApp);
        // The lambda needs an effectively final variable, and senderId was reassigned above.
        final String finalSenderId = senderId;
        new Thread(() -> {
            try {
                BefrestLog.e(TAG, "getting token.");
                // getToken blocks on the network, which is why this runs on its own thread.
                String token = instanceId.getToken(finalSenderId, "FCM");
                BefrestLog.e(TAG, "token retrieved.");
                // Subscribes to "all" plus each Befrest topic; TextUtils.isEmpty skips both null
                // and empty topics.
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                for (String topic : Befrest.getInstance().getTopics()) {
                    if (!TextUtils.isEmpty(topic)) {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                    }
                }
                // If shouldSendToServer rejects the token, it is dropped without any callback.
                if (Util.shouldSendToServer(token))
                    callback.onComplete(token, 0);
            } catch (Exception e) {
                e.printStackTrace();
                BefrestLog.w(TAG, "Error Getting token.");
                WatchSdk.reportAnalytics(AnalyticsType.NO_GOOGLE_PLAY_SERVICE, String.valueOf(-3));
            }
        }).start();
    }

    /**
     * Accepts any string Float.parseFloat accepts, such as "123456789012", but also "1.5" or
     * "NaN".
     */
    private boolean isValidProjectNumber(String senderId) {
        boolean isProjectNumberValidFormat;
        try {
            Float.parseFloat(senderId);
            isProjectNumberValidFormat = true;
        } catch (Throwable t) {
            isProjectNumberValidFormat = false;
        }
        if (!isProjectNumberValidFormat) {
            BefrestLog.w(TAG, "Missing Google Project number!\nPlease enter a Google Project number / Sender ID In befrest panel");
            return false;
        }
        return true;
    }
}
