/*
 * Persists server-sent configuration entries to preferences and reads them back with fallbacks.
 * Each entry is stored with its expiry under the key plus "time". saveConfigToStorage writes each
 * value according to its runtime type, and stores the ping interval list as a dash-joined string.
 * The getters compare the current time with the stored expiry, and once it has passed or was never
 * set they return built-in defaults. The singleton holds no fields, so all state lives in
 * BefrestPreferences.
 */
package bef.rest.befrest.utils;

import android.annotation.SuppressLint;

import bef.rest.befrest.dto.controller.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration definitions and restrictions will be put here
 */
public class BefrestConfig
{
    private static final String PING_INTERVAL = "pi";
    /**
     * The "time" suffix on these keys must match the suffix that saveConfigToStorage appends;
     * otherwise the getters read an expiry of 0 and always fall back to defaults.
     */
    private static final String PING_INTERVAL_CONFIG_TTL = "pitime";
    private static final String CRASH_REPORTING = "cr";
    private static final String CRASH_REPORTING_CONFIG_TTL = "crtime";
    private static final String SSL = "ssl";
    private static final String SSL_CONFIG_TTL = "ssltime";

    private BefrestConfig() {
    }

    public static BefrestConfig getInstance() {
        return BefrestConfig.SingletonHolder.instance;
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        static volatile BefrestConfig instance = new BefrestConfig();
    }

    /**
     * Default values in milliseconds, returned whenever no unexpired ping configuration is stored.
     */
    public static final long[] PING_INTERVALS = new long[]{10 * 1000, 15 * 1000, 30 * 1000, 40 * 1000};
    /**
     * Values in milliseconds, growing from 3 s to 40 s.
     */
    public static final long[] RETRY_INTERVAL = {3 * 1000, 5 * 1000, 7 * 1000, 10 * 1000, 18 * 1000, 40 * 1000};
    public static final long TIMEOUT = 5 * 1000;
    public static final long ACCOUNT_SUSPENDED_RETRY_DELAY = 120 * 1000;

    public void saveConfigToStorage(List<Config> controller) {
        for (Config config : controller) {
            // The getters compare this TTL directly with System.currentTimeMillis, so it is kept
            // as an absolute epoch-millisecond expiry rather than a duration.
            BefrestPreferences.saveLong(config.getKey() + "time", config.getTtl());
            if (config.getValue() instanceof String) {
                BefrestPreferences.saveString(config.getKey(), ((String) config.getValue()));
            } else if (config.getValue() instanceof Boolean) {
                BefrestPreferences.saveBoolean(config.getKey(), ((Boolean) config.getValue()));
            } else if (config.getValue() instanceof Double) {
                // Numeric values arrive as Double and are truncated to int, so 2.9 is stored as 2.
                BefrestPreferences.saveInt(config.getKey(), ((Double) config.getValue()).intValue());
            } else if (PING_INTERVAL.equals(config.getKey())) {
                savePingIntervals((ArrayList) config.getValue());
            }
        }
    }

    private void savePingIntervals(ArrayList<Number> intervals) {
        StringBuilder res = new StringBuilder();
        // Appends every element except the last followed by "-", then appends the last one, so
        // [10000, 15000] becomes "10000-15000". An empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < intervals.size() - 1; i++) {
            res.append(intervals.get(i).longValue()).append("-");
        }
        res.append(intervals.get(intervals.size() - 1).longValue());
        BefrestPreferences.saveString(PING_INTERVAL, res.toString());
    }

    public long[] getPingIntervals() {
        try {
            String pingInterval = BefrestPreferences.getString(PING_INTERVAL, null);
            if (pingInterval != null) {
                // A missing TTL reads as 0, so a stored string without an expiry is always treated
                // as expired.
                long pingTtl = BefrestPreferences.getLong(PING_INTERVAL_CONFIG_TTL, 0L);
                if (System.currentTimeMillis() > pingTtl) {
                    return PING_INTERVALS;
                }
                String[] split = pingInterval.split("-");
                int size = split.length;
                long[] pi = new long[size];
                for (int i = 0; i < size; i++) {
                    // Parses "10000-15000" back into {10000, 15000}; a part outside int range
                    // throws NumberFormatException, and the catch then returns the defaults.
                    pi[i] = Integer.valueOf(split[i]);
                }
                return pi;
            }
        } catch (Exception e) {
            return PING_INTERVALS;
        }
        return PING_INTERVALS;
    }

    public boolean isCrashReporting(){
        // Crash reporting stays off unless an unexpired stored value says true.
        long crashTtl = BefrestPreferences.getLong(CRASH_REPORTING_CONFIG_TTL, 0L);
        if(System.currentTimeMillis() > crashTtl){
            return false;
        }
        return BefrestPreferences.getBoolean(CRASH_REPORTING, false);
    }

    public boolean isSSL(){
        // SSL stays on when the configuration is absent or expired.
        long sslTtl = BefrestPreferences.getLong(SSL_CONFIG_TTL, 0L);
        if(System.currentTimeMillis() > sslTtl){
            return true;
        }
        return BefrestPreferences.getBoolean(SSL, true);
    }

}
