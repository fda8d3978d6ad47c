package bef.rest.befrest.breceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.Util;
import bef.rest.befrest.utils.WatchSdk;

public final class BefrestConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = BefrestConnectivityChangeReceiver.class.getSimpleName();

    public BefrestConnectivityChangeReceiver() {
        super();
    }

    /**
     * Receives connectivity changes and passes the new network state to Befrest service.
     *
     * @param context context object that is received by system broadcasting
     * @param intent system intent that is receivable by this broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is reported through WatchSdk and not thrown out of onReceive.
        try{
            final String action = intent.getAction();
            // Broadcasts with no action are ignored.
            if (action == null)
                return;

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                final String message;
                // The service is started whether the network is up or down. The message string
                // tells it which state was seen.
                if (Util.isConnectedToInternet(context)) {
                    BefrestLog.w(TAG, "Connection Changed NETWORK_CONNECTED");
                    message = "NETWORK_CONNECTED";
                }else {
                    BefrestLog.w(TAG, "Connection Changed NETWORK_DISCONNECTED");
                    message = "NETWORK_DISCONNECTED";
                }

                Befrest.getInstance().startService(message);
            }
        } catch (Exception e){
            WatchSdk.reportCrash(e, null);
        }
    }
}
