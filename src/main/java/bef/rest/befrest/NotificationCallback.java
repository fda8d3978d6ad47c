/*
 * Callback interface whose one default method shows a received notification through
 * BefrestNotificationHandler. Implementers get that display behaviour unless they override the
 * method.
 */
package bef.rest.befrest;

import android.content.Context;

import bef.rest.befrest.dto.notificationObject.NotificationObject;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.BefrestNotificationHandler;

public interface NotificationCallback {
    String TAG = "NotificationCallback";

    /**
     * method to public  befrest notification on screen
     * @param bn : befrest notification object
     * @param ctx : Context of application
     */
    default void onNotificationReceived(NotificationObject bn, Context ctx) {
        // If either argument is null, nothing is shown: both values are logged and the method
        // returns without an error.
        if (ctx == null || bn == null) {
            BefrestLog.i(TAG,
                    "onNotificationReceived :context or befrest notification is null" +
                            " , [ context : " + ctx + " ] , befrestNotification : [ " + bn + " ]");
            return;
        }

        // A new handler is built for each call, and the notification has to be set before
        // prepareToShowNotification runs.
        BefrestNotificationHandler nh = new BefrestNotificationHandler(ctx);
        nh.setBefrestNotification(bn);
        nh.prepareToShowNotification();

    }

}
