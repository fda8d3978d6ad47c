/*
 * Builds, at most once, a named FirebaseApp for the SDK from the sender id held in
 * BefrestClientData. The private constructor runs when getInstance first touches the nested holder
 * class. It reads the stored id, passes it through Shuffler.deshuffle and hands it to
 * initFirebase. When the resulting id is null, no app is created and getFirebaseApp returns null.
 */
package bef.rest.befrest.fcm;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.befrest.BefrestClientData;
import bef.rest.befrest.utils.Shuffler;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class BefrestFirebaseApp {
    private final static String TAG = "BefrestFirebaseApp";
    private final static String FCM_APP_NAME = "FCM_APP";

    private FirebaseApp firebaseApp;
    private String senderId;

    private BefrestFirebaseApp() {
        senderId =  BefrestClientData.getInstance().getSenderId();
        senderId = Shuffler.deshuffle(senderId);
        initFirebase(senderId);
    }


    private void initFirebase(String sid) {
        senderId = sid;
        if (senderId != null) {
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setGcmSenderId(senderId)
                    .setApplicationId("OMIT_ID")
                    .setApiKey("OMIT_KEY")
                    .build();

            // The app is registered under the fixed name FCM_APP, apart from the default app.
            // Firebase refuses a second app with the same name, so this must run only once per
            // process.
            firebaseApp = FirebaseApp.initializeApp(Befrest.getInstance().getContext(), firebaseOptions,FCM_APP_NAME);
        }
    }

    public FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    /**
     * Class initialization of the holder runs the constructor lazily and exactly once, even if
     * several threads call getInstance at the same moment.
     */
    private static class SingletonHolder {
        private static volatile BefrestFirebaseApp instance = new BefrestFirebaseApp();
    }

    public static BefrestFirebaseApp getInstance() {
        return BefrestFirebaseApp.SingletonHolder.instance;
    }


}
