/*
 * Receives FCM pushes and turns the ones carrying a "bfn" data entry into SDK notifications. A
 * push whose data map is empty is ignored. Any exception raised while handling is reported through
 * WatchSdk and not thrown back to the Firebase service. Each "bfn" value becomes a BefrestMessage
 * flagged as a notification. That message is wrapped alone in a BefrestPipeLineMessage and run
 * through a NotificationHandler.
 */
package bef.rest.befrest.fcm;

import android.util.Log;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.befrestPipeWorker.NotificationHandler;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.WatchSdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

public class BefrestFirebaseMessage extends FirebaseMessagingService {

    private static final String TAG = "BefrestFirebaseMessage";


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is only logged here and is not stored or forwarded.
        Log.d(TAG, "Token:" + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0) {
            try {
                BefrestLog.i(TAG, "onNotificationReceived: from FCM ");
                handleDataMessage(remoteMessage.getData());
            }catch (Exception e){
                WatchSdk.reportCrash(e,"crash during handle message from firebase");
            }
        }

    }


    private void handleDataMessage(Map<String, String> data) {


        // Only the "bfn" key is used and other keys are skipped. A map holds at most one value per
        // key, so a push yields at most one notification.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if ("bfn".equals(entry.getKey())) {
                BefrestLog.i("FB_NOTIFICATION", entry.getValue());

                BefrestMessage msg = new BefrestMessage();
                msg.setData(entry.getValue());
                msg.setNotification(true);

                // A new worker and Gson are made for every push, with no handler or callback. The
                // worker's return value is discarded.
                final NotificationHandler notificationHandler = new NotificationHandler(Befrest.getInstance().getContext(), null, null);
                notificationHandler.setGson(new Gson());
                notificationHandler.execute(new BefrestPipeLineMessage(msg));
            }


        }
    }
}
