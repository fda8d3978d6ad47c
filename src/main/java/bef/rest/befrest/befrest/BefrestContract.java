package bef.rest.befrest.befrest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.PushService;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.Util;

/**
 * What the library tells the app, and how it wakes its service again.
 */
public class BefrestContract {
    public static final String ACTION_BEFREST_BROADCAST = "bef.rest.befrest.ACTION_BEFREST_BROADCAST";
    public static final String BROADCAST_TYPE = "BROADCAST_TYPE";

    private BefrestContract() {
    }

    public static BefrestContract getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final BefrestContract instance = new BefrestContract();
    }

    /**
     * Sends one broadcast to the app's own package. Types: 0 pushes received, 1 authorization
     * problem, 2 connection refreshed, 3 connected, 4 connection mode changed, 5 out of memory,
     * 6 too little memory to start.
     */
    public void sendBefrestBroadcast(Context context, int type, Bundle data) {
        // setPackage keeps the broadcast within the app's own package.
        Intent intent = new Intent(ACTION_BEFREST_BROADCAST)
                .setPackage(context.getPackageName())
                .putExtra(BROADCAST_TYPE, type);
        // The data is added after the type, so a BROADCAST_TYPE key in the bundle would replace
        // the type.
        if (data != null)
            intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    /**
     * A one-shot alarm restarts PushService with the SERVICE_STOPPED event after the first retry
     * interval. The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent each
     * time, so a new alarm replaces the pending one. Needs init, for the context.
     */
    public void setAlarmService() {
        Context context = Befrest.getInstance().getContext();
        Intent intent = new Intent(context, PushService.class).putExtra(Util.KEY_EVENT, "SERVICE_STOPPED");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time keeps counting during sleep, and the alarm wakes the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + BefrestConfig.RETRY_INTERVAL[0], pendingIntent);
    }
}
