/*
 * Handles a tapped notification action by reading the notification id, the click action and the
 * extra data from the intent, starting the activity that the click resolves to, dismissing the
 * notification and caching an opened report. It returns early, doing nothing, when the id or the
 * click is missing.
 */
package bef.rest.befrest.breceivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bef.rest.befrest.dto.notificationObject.Click;
import bef.rest.befrest.dto.notificationObject.ExtraDataObject;
import bef.rest.befrest.models.NotificationReport;
import bef.rest.befrest.utils.ReportManager;
import bef.rest.befrest.utils.Util;

import java.util.List;

public class NotificationActionsReceiver extends BroadcastReceiver {

    /**
     * Intents sent to this receiver must carry their values under these keys.
     */
    public static final String NOTIFICATION_ID_KEY = "ni";
    public static final String CLICK_KEY = "acc";
    public static final String EXTRA_KEY = "extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationId = intent.getStringExtra(NOTIFICATION_ID_KEY);
        if (notificationId == null)
            return;

        Click clk = (Click) intent.getSerializableExtra(CLICK_KEY);
        List<ExtraDataObject> extraData = intent.getParcelableArrayListExtra(EXTRA_KEY);
        if (clk == null)
            return;

        Intent targetIntent = Util.resolveIntent(clk, context, extraData);
        // Starting an activity from a receiver's context, which is not an activity, requires a new
        // task.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(targetIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The posted notification is cancelled by the hash of its string id.
            int previewNotificationId = notificationId.hashCode();
            notificationManager.cancel(previewNotificationId);

            // Also cancel the notification with id 0
            notificationManager.cancel(0);

            // Sending broadcast to close all other opened system dialog
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // The opened report is cached only when the notification manager was obtained.
            reportClickedNotification(notificationId);
        }
    }

    private void reportClickedNotification(String notificationId){
        ReportManager.getInstance().cacheNotificationReport(
                NotificationReport.NOTIFICATION_REPORT_OPENED_TYPE, notificationId);
    }
}
