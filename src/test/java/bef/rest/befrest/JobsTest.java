/*
 * Drives the library end to end under Robolectric. Each test starts Befrest against a local
 * PushServer, then checks what reaches the server (frames, requests, reports) and what the app
 * receives as broadcasts. It also checks what ends up in notifications, preferences and
 * WorkManager. Host delivers started services and pumps the main looper, so most checks wait
 * through host.waitFor instead of asserting at once. setUp points UrlConnection at the server
 * before init, and tearDown ends the service before the server closes.
 */
package bef.rest.befrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcelable;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.breceivers.NotificationActionsReceiver;
import bef.rest.befrest.dto.notificationObject.NotificationObject;
import bef.rest.befrest.eventTracker.CustomEvent;
import bef.rest.befrest.fcm.BefrestFirebaseMessage;
import bef.rest.befrest.models.NotificationReport;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestPreferences;
import bef.rest.befrest.utils.FirebaseHandler;
import bef.rest.befrest.utils.ReportManager;
import bef.rest.befrest.utils.UrlConnection;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

/**
 * One test a job, from its start, through the library as it joins itself, against the push-server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Sent to the library as the fcmsid config value and handed to FirebaseHandler directly; used
     * only as given.
     */
    static final String SENDER_ID = "AU2NDIzMTEyMDg5Nz";
    /**
     * Notification JSON with a %s for the icon URL, filled in with String.format once the server's
     * port is known.
     */
    private static final String NOTIFICATION = "{\"id\":\"n1\",\"title\":\"Sale\",\"body\":\"Half price\","
            + "\"group\":\"shop\",\"icon\":\"%s\",\"click\":{\"target\":\"DIALER\",\"payload\":{\"number\":\"555\"}},"
            + "\"extra_data\":[{\"key\":\"coupon\",\"value\":\"C1\"}],"
            + "\"click_action\":[{\"label\":\"Call\",\"click\":{\"target\":\"OPEN_APP\"}}]}";
    private Host host;
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The server takes the same 7, "shop" and "secret" that init gets below, so by default the
        // library's upgrade is accepted.
        server = new PushServer(7, "shop", "secret", true);
        // Host and port go into the singleton before any connection is made, since UrlConnection
        // supplies them when the service connects.
        UrlConnection.getInstance().setHost("127.0.0.1");
        UrlConnection.getInstance().setPort(server.getPort());
        Befrest.getInstance().init(host.app, 7, "shop", "secret", "news");
    }

    @After
    public void tearDown() throws Exception {
        // The host ends the service and its connection before the server is shut.
        host.close();
        server.close();
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a push frame with t set to "1" and the data in Base64; for example push("a", "1",
     * "x") gives {"t":"1","mid":"a","ts":"1","m":"eA=="}.
     */
    static String push(String id, String ts, String data) {
        return "{\"t\":\"1\",\"mid\":\"" + id + "\",\"ts\":\"" + ts + "\",\"m\":\"" + base64(data) + "\"}";
    }

    /**
     * Returns once a type 3 broadcast has come and the server holds an open socket. advance(0)
     * then gives the connection thread a moment and runs tasks already due on the main looper.
     */
    private void connect() throws InterruptedException {
        Befrest.getInstance().start();
        host.waitFor(() -> host.count(3) > 0 && server.isOpen());
        host.advance(0);
    }

    private List<Intent> ofType(int type) {
        return host.broadcasts.stream().filter(b -> b.getIntExtra("BROADCAST_TYPE", -1) == type)
                .collect(java.util.stream.Collectors.toList());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The upgrade request carries aid, chId, SDK build and topics in its path and query, plus the
     * auth header. The app then sees CONNECTING before CONNECTED, and the background worker is
     * queued as unique work.
     */
    @Test
    public void startConnectsWithClientDataAndTellsTheApp() throws Exception {
        connect();
        RecordedRequest upgrade = server.takeRequest();
        assertTrue(upgrade.getPath(), upgrade.getPath().contains("/subscribe/7/shop?sdk=1&topics=news"));
        assertEquals("secret", upgrade.getHeader("X-BF-AUTH"));
        List<Intent> modes = ofType(4);
        assertEquals("CONNECTING", modes.get(0).getExtras().get("KEY_MESSAGE_PASSED").toString());
        assertEquals("CONNECTED", modes.get(1).getExtras().get("KEY_MESSAGE_PASSED").toString());
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(host.app)
                .getWorkInfosForUniqueWork("BefrestBgWorker").get().get(0).getState());
        // Bringing an activity up must queue another start of the service, seen as the next
        // started intent.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * The batch arrives newest first. The ack frame follows arrival order, while the app gets both
     * messages in one broadcast sorted by ts.
     */
    @Test
    public void batchIsAckedAndReachesTheAppOldestFirstOnce() throws Exception {
        connect();
        server.push("[" + push("b", "1700000000002", "second") + "," + push("a", "1700000000001", "first") + "]");
        assertEquals("Ab&Aa", server.nextFrame());
        host.waitFor(() -> host.count(0) == 1);
        Parcelable[] messages = (Parcelable[]) ofType(0).get(0).getExtras().get("KEY_MESSAGE_PASSED");
        assertEquals("first", ((BefrestMessage) messages[0]).getData());
        assertEquals("second", ((BefrestMessage) messages[1]).getData());
        // A repeated id is acked again but reaches the app as an empty array, so the app sees each
        // message once.
        server.push(push("a", "1700000000001", "first"));
        assertEquals("Aa", server.nextFrame());
        host.waitFor(() -> host.count(0) == 2);
        assertEquals(0, ((Parcelable[]) ofType(0).get(1).getExtras().get("KEY_MESSAGE_PASSED")).length);
    }

    /**
     * The server serves a 2x2 PNG as the icon, so the large-icon download can be checked.
     */
    @Test
    public void notificationPushIsPostedAndItsClickOpensTheTarget() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.setIcon(png.toByteArray());
        connect();
        String icon = "https://127.0.0.1:" + server.getPort() + "/icon";
        // Data that is not valid JSON is still acked, and no notification comes of it: the first
        // one posted is the sale.
        server.push("{\"t\":\"1\",\"mid\":\"bad\",\"ts\":\"1\",\"ntf\":true,\"m\":\"" + base64("{") + "\"}");
        assertEquals("Abad", server.nextFrame());
        server.push("{\"t\":\"1\",\"mid\":\"n1\",\"ts\":\"1\",\"ntf\":true,\"m\":\"" + base64(String.format(NOTIFICATION, icon)) + "\"}");
        assertEquals("An1", server.nextFrame());
        host.waitFor(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("shop", notification.getGroup());
        assertNotNull(((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("befrest"));
        assertEquals("Call", notification.actions[0].title);
        // The first recorded request is the WebSocket upgrade and the second is the icon fetch.
        server.takeRequest();
        assertEquals("/icon", server.takeRequest().getPath());
        assertNotNull(notification.getLargeIcon());

        // Feeding the saved content intent to the receiver acts as a tap. It opens the dialer from
        // the click's payload with the extra data, cancels the notification and caches a type 2
        // report for n1.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        new NotificationActionsReceiver().onReceive(host.app, click);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, opened.getAction());
        assertEquals("tel:555", opened.getDataString());
        assertEquals("C1", opened.getStringExtra("coupon"));
        assertTrue(notifications().isEmpty());
        assertTrue(BefrestPreferences.getString("PREF_REPORT_NOTIFICATIONS", "").contains("\"type\":2,\"notificationIds\":[\"n1\"]"));
    }

    /**
     * A push with t "5" carrying configs makes the library send a token frame, subscribe to topics
     * "all" and "news", and take its ping intervals from pi.
     */
    @Test
    public void configPushSavesConfigsAndSendsTheTokenOnce() throws Exception {
        connect();
        String configs = "[{\"key\":\"fcmsid\",\"value\":\"" + SENDER_ID + "\",\"ttl\":4102444800000},"
                + "{\"key\":\"pi\",\"value\":[20000,30000],\"ttl\":4102444800000}]";
        server.push("{\"t\":\"5\",\"ts\":\"1\",\"m\":\"" + base64(configs) + "\"}");
        String token = server.nextFrame();
        assertTrue(token, token.startsWith("T") && token.length() > 20);
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(Arrays.asList("all", "news")));
        assertEquals(20000L, BefrestConfig.getInstance().getPingIntervals()[0]);
        assertEquals(30000L, BefrestConfig.getInstance().getPingIntervals()[1]);
        host.waitFor(() -> host.count(0) == 1);
        // The same configs again must not resend the token: the next frame the server gets is the
        // ack for x.
        server.push("{\"t\":\"5\",\"ts\":\"2\",\"m\":\"" + base64(configs) + "\"}");
        server.push(push("x", "3", "after"));
        assertEquals("Ax", server.nextFrame());
        // The callback of a direct fetch runs on a thread other than the test's.
        BefrestPreferences.saveString("PREF_FCM_TOKEN", "earlier");
        Thread[] fetcher = new Thread[1];
        new FirebaseHandler().retrieveFirebaseId(SENDER_ID, (fetched, status) -> fetcher[0] = Thread.currentThread());
        host.waitFor(() -> fetcher[0] != null);
        assertNotSame(Thread.currentThread(), fetcher[0]);
    }

    /**
     * Each ping interval of clock time brings one ping, and the sleep lets the pong be handled
     * before the clock moves again. Neither step may cause a type 1 broadcast or a DISCONNECTED
     * mode.
     */
    @Test
    public void pingsAfterHandshakeAndEachPongSchedulesTheNext() throws Exception {
        connect();
        host.advance(BefrestConfig.PING_INTERVALS[0]);
        host.waitFor(() -> server.pings() == 1);
        Thread.sleep(500);
        host.advance(BefrestConfig.PING_INTERVALS[0]);
        host.waitFor(() -> server.pings() == 2);
        assertEquals(0, host.count(1) + ofType(4).stream().filter(b -> b.getExtras().get("KEY_MESSAGE_PASSED").toString().equals("DISCONNECTED")).count());
    }

    /**
     * Dropping the socket gives a third mode broadcast, DISCONNECTED. After the first retry
     * interval the library connects again, which the server counts as its second connection.
     */
    @Test
    public void lostConnectionReachesTheAppAndIsRetried() throws Exception {
        connect();
        server.drop();
        host.waitFor(() -> ofType(4).size() == 3);
        assertEquals("DISCONNECTED", ofType(4).get(2).getExtras().get("KEY_MESSAGE_PASSED").toString());
        host.advance(BefrestConfig.RETRY_INTERVAL[0]);
        host.waitFor(() -> host.count(3) == 2);
        assertEquals(2, server.getConnections());
    }

    /**
     * Wrong auth yields one type 1 broadcast carrying 8, and nothing more even after
     * ACCOUNT_SUSPENDED_RETRY_DELAY. With the channel refused, refresh yields one carrying 11, and
     * after that delay a new attempt connects.
     */
    @Test
    public void unauthorizedIsNotRetriedAndForbiddenIsRetriedAfterTwoMinutes() throws Exception {
        Befrest.getInstance().init(host.app, 7, "shop", "wrong", "news").start();
        host.waitFor(() -> host.count(1) == 1);
        assertEquals(8, ofType(1).get(0).getIntExtra("KEY_MESSAGE_PASSED", 0));
        host.advance(BefrestConfig.ACCOUNT_SUSPENDED_RETRY_DELAY);
        Thread.sleep(300);
        // Delivers any service start the delay queued, so a retry would show up in the count.
        host.deliver();
        assertEquals(1, host.count(1));

        Befrest.getInstance().init(host.app, 7, "shop", "secret", "news");
        server.setRefuseChannel(true);
        Befrest.getInstance().refresh();
        host.waitFor(() -> host.count(1) == 2);
        assertEquals(11, ofType(1).get(1).getIntExtra("KEY_MESSAGE_PASSED", 0));
        server.setRefuseChannel(false);
        host.advance(BefrestConfig.ACCOUNT_SUSPENDED_RETRY_DELAY);
        host.waitFor(() -> host.count(3) == 1);
    }

    /**
     * The reconnect after the redirect goes to a path under /moved that keeps the subscribe path.
     */
    @Test
    public void redirectReconnectsToTheLocation() throws Exception {
        server.redirectOnce();
        connect();
        server.takeRequest();
        assertTrue(server.takeRequest().getPath().startsWith("/moved/subscribe/7/shop"));
    }

    /**
     * refresh reconnects, NETWORK_DISCONNECTED closes the socket, and removing the task stops the
     * service and leaves Befrest not started. A start with no memory available then gives a type 6
     * broadcast.
     */
    @Test
    public void serviceCommands() throws Exception {
        connect();
        Befrest.getInstance().refresh();
        host.waitFor(() -> host.count(3) == 2);
        assertEquals(2, server.getConnections());
        Befrest.getInstance().startService("NETWORK_DISCONNECTED");
        host.waitFor(() -> !server.isOpen());
        host.service.get().onTaskRemoved(null);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        host.service.destroy();
        host.service = null;
        assertTrue(!Befrest.getInstance().isBefrestStarted());

        // A fresh MemoryInfo reports zero available memory, replacing the 512 MB that Host set.
        android.app.ActivityManager.MemoryInfo low = new android.app.ActivityManager.MemoryInfo();
        shadowOf((android.app.ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        Befrest.getInstance().startService(null);
        host.waitFor(() -> host.count(6) == 1);
    }

    /**
     * A connectivity broadcast with the network down reaches the service as a command, seen in the
     * cached NETWORK_DISCONNECTED analytics.
     */
    @Test
    public void networkChangeBecomesAServiceCommand() throws Exception {
        connect();
        host.setNetworkConnected(false);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor(() -> BefrestPreferences.getString("PREF_REPORT_ANALYTICS", "").contains("NETWORK_DISCONNECTED"));
    }

    /**
     * An event frame is "E" followed by the Base64 of the attributes' JSON; the event's name is
     * not in it.
     */
    @Test
    public void trackedEventIsSentToTheServer() throws Exception {
        connect();
        Befrest.getInstance().sendEvent(new CustomEvent("rate").putAttribute("stars", "5"));
        host.deliver();
        assertEquals("E" + base64("{\"stars\":\"5\"}"), server.nextFrame());
    }

    /**
     * A bfn data field in an FCM message and the default NotificationCallback both lead to posted
     * notifications. A notification with no id is still shown.
     */
    @Test
    public void fcmPushAndNotificationCallbackShowTheNotification() throws Exception {
        BefrestFirebaseMessage fcm = Robolectric.buildService(BefrestFirebaseMessage.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("bfn", "{\"id\":\"f1\",\"title\":\"From FCM\"}")));
        host.waitFor(() -> notifications().size() == 1);
        assertEquals("From FCM", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        NotificationObject object = new NotificationObject();
        object.setxId("c1");
        object.setxTitle("From app");
        new NotificationCallback() {}.onNotificationReceived(object, host.app);
        host.waitFor(() -> notifications().size() == 2);
        fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("bfn", "{\"title\":\"No id\"}")));
        host.waitFor(() -> notifications().size() == 3);
    }

    /**
     * doWork posts analytics, then notification reports, to their report paths and clears both
     * keys. stop then ends the service and cancels the unique work.
     */
    @Test
    public void backgroundWorkerFlushesCachedReportsAndStopCancelsIt() throws Exception {
        connect();
        ReportManager.getInstance().cacheNotificationReport(NotificationReport.NOTIFICATION_REPORT_OPENED_TYPE, "n9");
        Befrest.getInstance().startService("NETWORK_DISCONNECTED");
        host.waitFor(() -> BefrestPreferences.getString("PREF_REPORT_ANALYTICS", null) != null);
        // Parameters built by hand let doWork be called directly, outside WorkManager.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY,
                Collections.emptyList(), null, 0, Runnable::run, null, null, null, null);
        new BackgroundWorker(host.app, parameters).doWork();
        assertTrue(server.nextReport().startsWith("/reports/analytics [{\"analyticsType\":\"NETWORK_DISCONNECTED\""));
        assertTrue(server.nextReport().contains("\"notificationIds\":[\"n9\"]"));
        assertNull(BefrestPreferences.getString("PREF_REPORT_ANALYTICS", null));
        assertNull(BefrestPreferences.getString("PREF_REPORT_NOTIFICATIONS", null));

        Befrest.getInstance().stop();
        host.waitFor(() -> host.service == null);
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(host.app)
                .getWorkInfosForUniqueWork("BefrestBgWorker").get().get(0).getState());
    }
}
