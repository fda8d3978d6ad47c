/*
 * Turns notification-type pipeline messages into Android system notifications. execute parses each
 * notification message's JSON with the injected Gson and hands the result to a
 * NotificationAssetDownloader. The downloader fetches the large icon off the main thread and then
 * calls processNewNotification. showNotification builds the notification, wires its body and
 * action buttons to broadcasts for NotificationActionsReceiver, and posts it through a lazily
 * created NotificationManager. The Gson must be set through setGson before execute sees a
 * notification, and execute returns null on every path.
 */
package bef.rest.befrest.pipeLine.befrestPipeWorker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.breceivers.NotificationActionsReceiver;
import bef.rest.befrest.dto.notificationObject.ClickActionObject;
import bef.rest.befrest.dto.notificationObject.NotificationObject;
import bef.rest.befrest.pipeLine.BasePipeWorker;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.IPipeWorker;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.SDKConst;
import bef.rest.befrest.utils.Util;
import bef.rest.befrest.utils.WatchSdk;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NotificationHandler extends BasePipeWorker
        implements IPipeWorker<BefrestPipeLineMessage, BefrestPipeLineMessage> {

    private static final String TAG = "NotificationHandler";
    private static final String NOTIFICATION_CHANNEL_ID = "befrest";
    /**
     * Created once by getManager and reused for every notification this handler posts.
     */
    private NotificationManager notificationManager;
    private Context context;
    /**
     * Left null until setGson is called; while it is null, execute stops at the first notification
     * message.
     */
    private Gson gson;

    public NotificationHandler(@NonNull Context context, @NonNull Handler messageHandler, @Nullable BefrestActionCallBack callBack) {
        super(messageHandler, callBack);
        this.context = context;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    @Override
    public BefrestPipeLineMessage execute(final BefrestPipeLineMessage msg) {
        List<BefrestMessage> befrestMessageList = msg.getPayload();
        for (BefrestMessage message : befrestMessageList) {
            // A null context or a missing Gson aborts the whole batch, not just the current
            // message, so the later messages in the list are never looked at.
            if (context == null) {
                return null;
            }
            if (message.isCorrupted())
                continue;
            if (message.isNotification()) {
                if (gson == null) {
                    BefrestLog.e(TAG, "Gson is null. cannot parse notification message.");
                    return null;
                }
                NotificationObject notification = parseNotification(message.getData());
                // Data that does not parse to a notification is skipped.
                if (notification == null)
                    continue;
                // SERIAL_EXECUTOR runs the downloads one at a time in submission order, so
                // notifications from one batch are posted in the order they arrived, each after
                // its own icon fetch finishes.
                new NotificationAssetDownloader(this::processNewNotification)
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, notification);
            }
        }
        return null;
    }


    private NotificationObject parseNotification(String data) {
        try {
            // A syntax or type mismatch surfaces as JsonParseException and yields null; Gson also
            // returns null for null or empty input, and execute skips both cases alike.
            return gson.fromJson(data, NotificationObject.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Runs on the main thread after the download task; a null here means the icon download
     * failed, and nothing is shown.
     */
    private void processNewNotification(NotificationObject notification) {
        if (notification != null) {
            // A NameNotFoundException raised while building the notification is only printed, and
            // that notification is dropped.
            try {
                showNotification(context, notification);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void showNotification(Context context, NotificationObject notification) throws PackageManager.NameNotFoundException {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        String notificationId = notification.getId();
        mBuilder
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setSmallIcon(Util.getResId(context, notification.getSmallIcon()));
        // Group and large icon are set only when present.
        if (notification.getGroup() != null)
            mBuilder.setGroup(notification.getGroup());
        if (notification.getIconBitmap() != null)
            mBuilder.setLargeIcon(notification.getIconBitmap());
        // setSound plays the sound at once through a Ringtone rather than attaching it to the
        // builder, so it starts before notify is called.
        if (notification.getSound() != null)
            setSound(notification.getSound());
        handleClickOnBody(mBuilder, notification);
        handleClickOnActions(mBuilder, notification);
        mBuilder.setAutoCancel(true);
        Notification notif = mBuilder.build();
        // FLAG_AUTO_CANCEL is also set directly on the built Notification, on top of
        // setAutoCancel.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // The notification id comes from the id string's hash, so a second notification with the
        // same id replaces the first one instead of stacking. A notification without an id gets 0.
        int previewNotificationId = notificationId != null ? notificationId.hashCode() : 0;
        getManager().notify(previewNotificationId, notif);
    }

    private void setSound(String sound) {
        try {
            // With sound "ding" the URI points at the raw resource named ding in this app's own
            // package. Any failure, such as a missing resource or a null Ringtone, is swallowed
            // and no sound plays.
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
            Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
            r.play();
        } catch (Exception e) {

        }
    }

    /**
     * A tap on the body sends a broadcast to NotificationActionsReceiver carrying the notification
     * id, its click value and any extra data objects.
     */
    private void handleClickOnBody(NotificationCompat.Builder mBuilder, NotificationObject notification) {
        Intent notificationIntent = new Intent(context, NotificationActionsReceiver.class);

        notificationIntent.putExtra(NotificationActionsReceiver.NOTIFICATION_ID_KEY, notification.getId());
        notificationIntent.putExtra(NotificationActionsReceiver.CLICK_KEY, notification.getClick());
        // putParcelableArrayListExtra needs an ArrayList, so the list is copied into one.
        if (notification.getExtraDataObjects() != null)
            notificationIntent.putParcelableArrayListExtra(NotificationActionsReceiver.EXTRA_KEY,
                    new ArrayList<>(notification.getExtraDataObjects()));
        // Each PendingIntent gets a random request code so that it does not match a PendingIntent
        // from an earlier notification for the same receiver. Without it, FLAG_UPDATE_CURRENT
        // would overwrite that earlier one's extras.
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(
                context, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notificationPendingIntent);
    }

    /**
     * Adds one action button per click action, each with its own broadcast carrying the
     * notification id and that action's click value. Unlike the body intent, a null id is sent as
     * an empty string.
     */
    private void handleClickOnActions(NotificationCompat.Builder mBuilder, NotificationObject notificationObject) {
        List<ClickActionObject> clickActionsObjectList = notificationObject.getClickActions();
        if (clickActionsObjectList == null)
            return;
        for (ClickActionObject clickAction : clickActionsObjectList) {
            Intent intent = new Intent(context, NotificationActionsReceiver.class);
            intent.putExtra(NotificationActionsReceiver.NOTIFICATION_ID_KEY,
                    notificationObject.getId() != null ? notificationObject.getId() : "");
            intent.putExtra(NotificationActionsReceiver.CLICK_KEY, clickAction.getClick());
            PendingIntent btPendingIntent = PendingIntent.getBroadcast(
                    context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT
            );
            mBuilder.addAction(1, clickAction.getLabel(), btPendingIntent);
        }
    }

    /**
     * On Android O and later the channel must exist before posting, so it is created here the
     * first time the manager is fetched. Its id and its user-visible name are both "befrest".
     */
    private NotificationManager getManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (SDKConst.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return notificationManager;
    }

    /**
     * Downloads the notification's large icon in the background and delivers the same
     * NotificationObject, now holding its bitmap, back through the listener.
     */
    private static class NotificationAssetDownloader extends AsyncTask<NotificationObject, Void, NotificationObject> {
        private NotificationAssetReadyListener bitmapReadyListener;

        NotificationAssetDownloader(NotificationAssetReadyListener notificationAssetReadyListener) {
            this.bitmapReadyListener = notificationAssetReadyListener;
        }

        @Override
        protected NotificationObject doInBackground(NotificationObject... notifications) {
            try {
                NotificationObject notification = notifications[0];
                // No icon URL means there is nothing to fetch, so the notification is passed
                // through unchanged.
                if (notification.getIcon() == null)
                    return notification;
                URL url = new URL(notification.getIcon());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which leaves the large icon
                // unset but still shows the notification.
                notification.setIconBitmap(BitmapFactory.decodeStream(input));
                input.close();
                connection.disconnect();
                return notification;
            } catch (IOException e) {
                e.printStackTrace();
                WatchSdk.reportCrash(e, "crash during download bitmap");
                return null;
            }
        }

        @Override
        protected void onPostExecute(NotificationObject notification) {
            super.onPostExecute(notification);
            bitmapReadyListener.ready(notification);
        }
    }

    private interface NotificationAssetReadyListener {
        void ready(@Nullable NotificationObject asset);
    }
}
