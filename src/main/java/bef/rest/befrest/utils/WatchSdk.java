package bef.rest.befrest.utils;

import android.util.Log;

import bef.rest.befrest.models.AnalyticsType;
import bef.rest.befrest.models.CustomTimeStamp;

/**
 * Reports what happens in the library: analytics always, crashes only while crash reporting is
 * on. ReportManager caches them until they are flushed to the server.
 */
public class WatchSdk {
    private static final String TAG = "WatchSdk";

    public static void reportAnalytics(AnalyticsType analyticsType) {
        // Without data, the time stamp's data is null.
        reportAnalytics(analyticsType, null);
    }

    public static void reportAnalytics(AnalyticsType analyticsType, String data) {
        ReportManager.getInstance().cacheAnalytics(analyticsType,
                new CustomTimeStamp(System.currentTimeMillis(), data));
    }

    public static void reportCrash(Throwable throwable, String data) {
        // A null data becomes the text "null" on the first line.
        String crash = data + "\n" + Log.getStackTraceString(throwable);
        // The crash is logged even while crash reporting is off. Only the caching depends on the
        // config.
        BefrestLog.e(TAG, "crash: " + crash);
        if (BefrestConfig.getInstance().isCrashReporting())
            ReportManager.getInstance().cacheCrash(new CustomTimeStamp(System.currentTimeMillis(), crash));
    }
}
