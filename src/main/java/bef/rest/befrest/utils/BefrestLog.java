/*
 * Passes each message to android.util.Log at the same level, with "Befrest-" put before the
 * caller's tag, so tag "ReportManager" logs as "Befrest-ReportManager".
 */
package bef.rest.befrest.utils;

import android.util.Log;

/**
 * Tags every log line with the library name, over android.util.Log.
 */
public class BefrestLog {
    /**
     * One fixed prefix lets a single log filter catch every line of the library.
     */
    private static final String PREFIX = "Befrest-";

    public static void v(String tag, String msg) {
        Log.v(PREFIX + tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
