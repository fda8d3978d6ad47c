package bef.rest.befrest.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.dto.notificationObject.Click;
import bef.rest.befrest.dto.notificationObject.ExtraDataObject;
import bef.rest.befrest.dto.notificationObject.Payload;
import bef.rest.befrest.dto.notificationObject.Target;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class Util {
    /**
     * The extra of a PushService intent that names the command for PushService.handleEvent.
     */
    public static final String KEY_EVENT = "BEFREST_EVENT";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * A plain start of the service, with no command, is a connect.
     */
    public static String getIntentEvent(Intent intent) {
        if (intent == null)
            return null;
        String event = intent.getStringExtra(KEY_EVENT);
        // The result is null only when there is no intent at all.
        return event == null ? "CONNECT" : event;
    }

    /**
     * Holds the device awake while connecting; the lock is not reference counted, so the service
     * may release it more than once.
     */
    public static PowerManager.WakeLock acquireConnectWakeLock(PowerManager.WakeLock previous) {
        // Only one connect lock is held at a time. The previous one is released before the new one
        // is taken.
        if (previous != null && previous.isHeld())
            previous.release();
        PowerManager powerManager = (PowerManager) Befrest.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "befrest:connect");
        wakeLock.setReferenceCounted(false);
        // The timeout releases the lock on its own if the service never does.
        wakeLock.acquire(BefrestConfig.TIMEOUT);
        return wakeLock;
    }

    public static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The frame that gives the push server the FCM token: "T" and the token.
     */
    public static String buildFcmToken(String token) {
        // Null and "" give no frame. "abc" gives "Tabc".
        if (TextUtils.isEmpty(token))
            return null;
        return "T" + token;
    }

    /**
     * Only a token that differs from the one already sent goes to the server.
     */
    public static boolean shouldSendToServer(String token) {
        // A null token is never sent, and a token equal to the saved PREF_FCM_TOKEN is not sent
        // again.
        return token != null && !token.equals(BefrestPreferences.getString("PREF_FCM_TOKEN", null));
    }

    public static String encodeToBase64(String text) {
        // Base64.DEFAULT wraps long output and ends it with a newline. decodeBase64 reads the same
        // form.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    public static String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isGMSInstalledAndEnabled() {
        try {
            // A package that is absent counts as not installed. A disabled one gives false through
            // enabled.
            return Befrest.getInstance().getContext().getPackageManager()
                    .getApplicationInfo(GMS_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app's drawable of that name, else the app's own icon.
     */
    public static int getResId(Context context, String name) throws PackageManager.NameNotFoundException {
        // getIdentifier gives 0 for an unknown name, the same as a null name. Both fall back to
        // the app's icon.
        int resId = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0)
            resId = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
        return resId;
    }

    /**
     * The intent that opens a click's target, with the notification's extra data attached. A
     * click with no target opens the app.
     */
    public static Intent resolveIntent(Click click, Context context, List<ExtraDataObject> extraData) {
        Payload payload = click.getPayload();
        Intent intent;
        if (click.getTarget() == Target.SMS) {
            // The number and the address go into the URI as given, with no encoding.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + payload.getNumber()))
                    .putExtra("sms_body", payload.getText());
        } else if (click.getTarget() == Target.DIALER) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + payload.getNumber()));
        } else if (click.getTarget() == Target.EMAIL) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + payload.getAddress()))
                    .putExtra(Intent.EXTRA_TEXT, payload.getText());
        } else if (click.getTarget() == Target.OPEN_ACTIVITY) {
            intent = new Intent().setClassName(context, payload.getClassName());
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // Extras are added whatever the target, each as a string under its own key.
        if (extraData != null) {
            for (ExtraDataObject extra : extraData)
                intent.putExtra(extra.getKey(), extra.getValue());
        }
        return intent;
    }
}
