/*
 * Static helpers over one private SharedPreferences file, opened through the Befrest singleton's
 * context on each call, so Befrest must hold a context first. Saves use apply(): the in-memory
 * values change at once and the disk write follows in the background.
 */
package bef.rest.befrest.utils;

import android.content.Context;
import android.content.SharedPreferences;

import bef.rest.befrest.Befrest;

/**
 * The library's values in the app's SharedPreferences.
 */
public class BefrestPreferences {
    private static final String PREF_NAME = "befrest_preferences";

    private static SharedPreferences getPrefs() {
        return Befrest.getInstance().getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(String key, String value) {
        // Saving null removes the key, so getString then returns the caller's default;
        // ReportManager clears a cache this way.
        getPrefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void saveLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static void saveInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }
}
