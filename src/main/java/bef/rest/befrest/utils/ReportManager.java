/*
 * Keeps one list of reports per kind, each stored as a JSON array under its own preference key.
 * Each cache method reads its list, adds to it and writes it back under the instance lock.
 * flushToServer posts the chosen kinds' JSON unchanged over HTTP(S) to the push connection's host
 * and port, with its auth header. It clears a key only when the reply is 2xx and the cached text
 * has not changed.
 */
package bef.rest.befrest.utils;

import bef.rest.befrest.models.Analytics;
import bef.rest.befrest.models.AnalyticsType;
import bef.rest.befrest.models.CustomTimeStamp;
import bef.rest.befrest.models.NotificationReport;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Caches reports as JSON in BefrestPreferences until a flush posts them to the push server's host
 * and it accepts them. The kinds of report are the bits of flushToServer's argument: 1 analytics,
 * 2 notification reports, 4 crashes.
 */
public class ReportManager {
    private static final String TAG = "ReportManager";
    /**
     * KEYS and PATHS are indexed by kind, and a kind's index is also its bit in flushToServer's
     * argument.
     */
    private static final String[] KEYS = {"PREF_REPORT_ANALYTICS", "PREF_REPORT_NOTIFICATIONS", "PREF_REPORT_CRASHES"};
    private static final String[] PATHS = {"/reports/analytics", "/reports/notifications", "/reports/crashes"};
    private final Gson gson = new Gson();

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final ReportManager instance = new ReportManager();
    }

    /**
     * One Analytics a type, with a time stamp for each time it happened.
     */
    synchronized void cacheAnalytics(AnalyticsType analyticsType, CustomTimeStamp timeStamp) {
        List<Analytics> reports = read(0, new TypeToken<List<Analytics>>() {}.getType());
        Analytics analytics = null;
        for (Analytics report : reports) {
            if (report.getAnalyticsType() == analyticsType)
                analytics = report;
        }
        if (analytics == null) {
            analytics = new Analytics(analyticsType);
            reports.add(analytics);
        }
        analytics.addNewTimeStamp(timeStamp);
        // The whole list is rewritten each time, so the stored JSON grows with every stamp until a
        // flush clears it.
        BefrestPreferences.saveString(KEYS[0], gson.toJson(reports));
    }

    public synchronized void cacheNotificationReport(int type, String notificationId) {
        List<NotificationReport> reports = read(1, new TypeToken<List<NotificationReport>>() {}.getType());
        NotificationReport notificationReport = null;
        for (NotificationReport report : reports) {
            if (report.getType() == type)
                notificationReport = report;
        }
        if (notificationReport == null) {
            notificationReport = new NotificationReport(type);
            reports.add(notificationReport);
        }
        notificationReport.addNotificationId(notificationId);
        BefrestPreferences.saveString(KEYS[1], gson.toJson(reports));
    }

    synchronized void cacheCrash(CustomTimeStamp crash) {
        List<CustomTimeStamp> reports = read(2, new TypeToken<List<CustomTimeStamp>>() {}.getType());
        reports.add(crash);
        BefrestPreferences.saveString(KEYS[2], gson.toJson(reports));
    }

    /**
     * kind selects the preference key; a missing key gives a new empty ArrayList, so callers can
     * add to the result.
     */
    private <T> List<T> read(int kind, Type type) {
        String cached = BefrestPreferences.getString(KEYS[kind], null);
        return cached == null ? new ArrayList<>() : gson.fromJson(cached, type);
    }

    /**
     * Reports cached while a post is under way stay for the next flush.
     */
    public void flushToServer(int kinds) {
        // Example: kinds 5 is binary 101, so kind 0 (analytics) and kind 2 (crashes) are posted
        // and kind 1 is skipped.
        for (int kind = 0; kind < KEYS.length; kind++) {
            if ((kinds & (1 << kind)) == 0)
                continue;
            // The read and the post happen outside the lock, so threads that cache reports are not
            // held up by the network call.
            String cached = BefrestPreferences.getString(KEYS[kind], null);
            if (cached == null)
                continue;
            try {
                if (post(PATHS[kind], cached)) {
                    synchronized (this) {
                        // Clears only if nothing was cached since the read. If the text changed,
                        // the whole list stays, including the entries just posted, so they are
                        // sent again with the newer ones.
                        if (cached.equals(BefrestPreferences.getString(KEYS[kind], null)))
                            BefrestPreferences.saveString(KEYS[kind], null);
                    }
                }
            } catch (IOException e) {
                // A failed connection leaves the cache as it was for the next flush, and the other
                // kinds are still tried.
                BefrestLog.w(TAG, "reports not sent: " + e);
            }
        }
    }

    private boolean post(String path, String body) throws IOException {
        UrlConnection urlConnection = UrlConnection.getInstance();
        // Reports go to the push server's host and port, with wss mapping to https and anything
        // else to http.
        String scheme = "wss".equals(urlConnection.getScheme()) ? "https" : "http";
        URL url = new URL(scheme + "://" + urlConnection.getHost() + ":" + urlConnection.getPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, String> header : urlConnection.getHeaders().entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            BefrestLog.v(TAG, "reports posted to " + path + ": " + code);
            // Any 2xx counts as accepted: 204 / 100 is 2, while 302 / 100 is 3 and leaves the
            // cache in place.
            return code / 100 == 2;
        } finally {
            connection.disconnect();
        }
    }
}
