/*
 * Robolectric tests that call single pipeline workers, config and URL singletons, the WebSocket
 * reader and writer, and a few utilities directly, without a running connection. A Recorder stands
 * in as both the handler the workers post to and the callback they report to, so each test checks
 * what was scheduled, after what delay, and which opens and close codes reached the callback.
 * Configs go in as Gson-parsed JSON with ttls through BefrestConfig storage, so tests can compare
 * values still in force with lapsed ones. The reader runs over real loopback sockets, and reports
 * go to a local PushServer.
 */
package bef.rest.befrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import bef.rest.befrest.autobahnLibrary.WebSocketMessage;
import bef.rest.befrest.autobahnLibrary.WebSocketOptions;
import bef.rest.befrest.autobahnLibrary.WebSocketReader;
import bef.rest.befrest.autobahnLibrary.WebSocketWriter;
import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.dto.controller.Config;
import bef.rest.befrest.dto.notificationObject.Click;
import bef.rest.befrest.eventTracker.BaseEventTracker;
import bef.rest.befrest.eventTracker.CustomEvent;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.WebSocketPipeLineMessage;
import bef.rest.befrest.pipeLine.befrestPipeWorker.AckHandler;
import bef.rest.befrest.pipeLine.befrestPipeWorker.MessageParser;
import bef.rest.befrest.pipeLine.webSocketPipeWorker.ErrorHandler;
import bef.rest.befrest.pipeLine.webSocketPipeWorker.HandShakeHandler;
import bef.rest.befrest.pipeLine.webSocketPipeWorker.PingHandler;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestPreferences;
import bef.rest.befrest.utils.ReportManager;
import bef.rest.befrest.utils.Shuffler;
import bef.rest.befrest.utils.UrlConnection;
import bef.rest.befrest.utils.Util;
import bef.rest.befrest.utils.WatchSdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * The rules the jobs rest on: parsing, acks, errors and back-off, keep-alive, configs, the sender
 * id, events, the connection's place, the WebSocket reader, click targets and reports.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Used as a ttl the tests expect to still be in force, unlike a ttl of 1, which the config
     * test expects to have lapsed.
     */
    private static final long FUTURE = 4102444800000L;
    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty
     * Recorder and its list indices count from zero.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Stands where the connection bridge stands: keeps what the workers send it, with each delay,
     * and what they tell the service.
     */
    static class Recorder extends Handler implements BefrestActionCallBack {
        /**
         * The first two lists run in parallel: delays.get(i) is the delay asked for sent.get(i).
         */
        final List<Message> sent = new ArrayList<>();
        final List<Long> delays = new ArrayList<>();
        final List<Integer> closes = new ArrayList<>();
        int opens;

        /**
         * A Handler needs a looper; the main looper is used, but messages never reach it because
         * sendMessageAtTime is overridden.
         */
        Recorder() {
            super(Looper.getMainLooper());
        }

        /**
         * Every send and post goes through here, so nothing is queued or run; tests call posted
         * runnables by hand. Each message is stored as a Message.obtain copy so it outlives
         * recycling of the original. The delay is taken back out by subtracting the current
         * uptime, which gives the requested delay as long as the clock has not moved between the
         * two reads.
         */
        @Override
        public synchronized boolean sendMessageAtTime(@NonNull Message msg, long uptimeMillis) {
            sent.add(Message.obtain(msg));
            delays.add(uptimeMillis - SystemClock.uptimeMillis());
            return true;
        }

        /**
         * Scans newest first and skips entries carrying a Runnable, so it returns the latest delay
         * for a plain message with that what, or -1 if none was sent.
         */
        long delayOf(int what) {
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (sent.get(i).what == what && sent.get(i).getCallback() == null)
                    return delays.get(i);
            }
            return -1;
        }

        Object lastObj(int what) {
            return sent.get(sent.size() - 1).what == what ? sent.get(sent.size() - 1).obj : null;
        }

        @Override
        public void onOpen() {
            opens++;
        }

        /**
         * Only the code is kept; reasons are dropped.
         */
        @Override
        public void onClose(int code, String reason) {
            closes.add(code);
        }

        @Override
        public void connecting() {
        }

        @Override
        public void onBefrestMessage(@NonNull List<BefrestMessage> befrestMessages) {
        }
    }

    /**
     * Re-runs init on the singleton before every test; the reports test later calls init again
     * with other arguments.
     */
    @Before
    public void setUp() {
        Befrest.getInstance().init(RuntimeEnvironment.getApplication(), 7, "shop", "secret", "news");
    }

    private static BefrestMessage message(String id) {
        BefrestMessage message = new BefrestMessage();
        message.setMsgId(id);
        return message;
    }

    /**
     * The Recorder serves as both constructor arguments; a rejected input comes back as null
     * rather than a message.
     */
    private BefrestPipeLineMessage parse(String raw) {
        return new MessageParser(recorder, recorder).execute(new BefrestPipeLineMessage(new BefrestMessage(raw)));
    }

    /**
     * The TypeToken keeps the List<Config> element type, which a plain class literal would lose to
     * erasure.
     */
    private static void saveConfigs(String json) {
        List<Config> configs = new Gson().fromJson(json, new TypeToken<List<Config>>() {}.getType());
        BefrestConfig.getInstance().saveConfigToStorage(configs);
    }

    private WebSocketPipeLineMessage wrap(WebSocketMessage.Message message) {
        return new WebSocketPipeLineMessage(message);
    }

    @Test
    public void messageParserReadsOneOrABatchAndRejectsWhatIsBroken() {
        BefrestMessage single = parse(JobsTest.push("a", "5", "hi")).getPayload().get(0);
        assertEquals("a", single.getMsgId());
        assertEquals("hi", single.getData());
        assertEquals(BefrestMessage.MsgType.NORMAL, single.getType());
        // A JSON array is read as a batch, one BefrestMessage per element.
        assertEquals(2, parse("[" + JobsTest.push("a", "5", "x") + "," + JobsTest.push("b", "6", "y") + "]").getPayload().size());
        // A message of type 5 with no mid is accepted and flagged as a config push.
        assertTrue(parse("{\"t\":\"5\",\"ts\":\"1\",\"m\":\"W10=\"}").getPayload().get(0).isConfigPush());
        // An empty batch, an unknown type, a normal message missing its mid, and a batch with one
        // broken element all yield null, so one bad element rejects the whole batch.
        assertNull(parse("[]"));
        assertNull(parse("{\"t\":\"9\",\"mid\":\"a\",\"ts\":\"1\",\"m\":\"aGk=\"}"));
        assertNull(parse("{\"t\":\"1\",\"ts\":\"1\",\"m\":\"aGk=\"}"));
        assertNull(parse("[" + JobsTest.push("a", "5", "x") + ",{\"t\":\"1\"}]"));
    }

    @Test
    public void ackHandlerAcksEveryMessageAndDropsRepeatsAfterARestartToo() {
        AckHandler ackHandler = new AckHandler(recorder, recorder);
        BefrestMessage config = message(null);
        config.setConfigPush(true);
        // Three in, two out: the config push is dropped from the payload and gets no entry in the
        // ack frame.
        assertEquals(2, ackHandler.execute(new BefrestPipeLineMessage(Arrays.asList(message("a"), message("b"), config))).getPayload().size());
        assertEquals("Aa&Ab", recorder.sent.get(0).obj);
        // The repeat "a" is dropped from the payload but still acked, as the "Aa&Ac" frame at
        // index 2 shows.
        List<BefrestMessage> fresh = ackHandler.execute(new BefrestPipeLineMessage(Arrays.asList(message("a"), message("c")))).getPayload();
        assertEquals("c", fresh.get(0).getMsgId());
        assertEquals(1, fresh.size());
        assertEquals("Aa&Ac", recorder.sent.get(2).obj);
        // Index 3 is a runnable posted 2000 ms ahead.
        assertEquals(2000, recorder.delays.get(3).longValue());
        // Running it by hand makes the seen ids visible to a brand-new AckHandler, which then
        // drops "c" as a repeat but still acks it.
        recorder.sent.get(3).getCallback().run();
        assertTrue(new AckHandler(recorder, recorder).execute(new BefrestPipeLineMessage(message("c"))).getPayload().isEmpty());
        assertEquals("Ac", recorder.sent.get(4).obj);
    }

    @Test
    public void errorHandlerMapsErrorsAndBacksOff() {
        ErrorHandler errorHandler = new ErrorHandler(recorder, recorder);
        // 401 stops the pipeline, reports close code 8 and disconnects at once without scheduling
        // a refresh.
        assertNull(errorHandler.execute(wrap(new WebSocketMessage.ServerError(401, "Unauthorized"))));
        assertEquals(8, recorder.closes.get(0).intValue());
        assertEquals(0, recorder.delayOf(ConnectionBridge.DISCONNECT));
        assertEquals(-1, recorder.delayOf(ConnectionBridge.REFRESH));
        errorHandler.execute(wrap(new WebSocketMessage.ServerError(403, "Forbidden")));
        assertEquals(11, recorder.closes.get(1).intValue());
        // 403 reports code 11 and schedules a refresh after the account-suspended delay.
        assertEquals(BefrestConfig.ACCOUNT_SUSPENDED_RETRY_DELAY, recorder.delayOf(ConnectionBridge.REFRESH));
        errorHandler.execute(wrap(new WebSocketMessage.Close(1000, "bye")));
        errorHandler.execute(wrap(new WebSocketMessage.Close(1001, "away")));
        // Server closes map to their own codes: 1000 becomes 1 and 1001 becomes 3.
        assertEquals(Arrays.asList(8, 11, 1, 3), recorder.closes);

        WebSocketPipeLineMessage text = wrap(new WebSocketMessage.TextMessage("x"));
        // Any message that is not an error passes through as the same object.
        assertEquals(text, errorHandler.execute(text));
        long[] retries = BefrestConfig.RETRY_INTERVAL;
        // Runs one more time than there are intervals: the i-th lost connection waits
        // RETRY_INTERVAL[i], and once the list is used up the last interval repeats. The first
        // loss expects index 0, so the earlier 401, 403 and closes did not advance the count.
        for (int i = 0; i <= retries.length; i++) {
            errorHandler.execute(wrap(new WebSocketMessage.ConnectionLost()));
            assertEquals(retries[Math.min(i, retries.length - 1)], recorder.delayOf(ConnectionBridge.REFRESH));
        }
    }

    @Test
    public void handshakeAndPongTimeoutsRetryAndPingsFollowTheSavedIntervals() {
        HandShakeHandler handShakeHandler = new HandShakeHandler(recorder, recorder);
        handShakeHandler.setBefrestConfig(BefrestConfig.getInstance());
        // Each failed handshake schedules a refresh at the next retry interval and never calls
        // onOpen.
        handShakeHandler.execute(new WebSocketPipeLineMessage(new WebSocketMessage.ServerHandshake(false), true));
        assertEquals(BefrestConfig.RETRY_INTERVAL[0], recorder.delayOf(ConnectionBridge.REFRESH));
        handShakeHandler.execute(new WebSocketPipeLineMessage(new WebSocketMessage.ServerHandshake(false), true));
        assertEquals(BefrestConfig.RETRY_INTERVAL[1], recorder.delayOf(ConnectionBridge.REFRESH));
        assertEquals(0, recorder.opens);

        // Saves ping intervals of 20000 and 30000 ms with a ttl still in force.
        saveConfigs("[{\"key\":\"pi\",\"value\":[20000,30000],\"ttl\":" + FUTURE + "}]");
        HandShakeHandler connected = new HandShakeHandler(recorder, recorder);
        connected.setBefrestConfig(BefrestConfig.getInstance());
        // A successful handshake calls onOpen once and schedules the first ping at the first saved
        // interval.
        connected.execute(wrap(new WebSocketMessage.ServerHandshake(true)));
        assertEquals(1, recorder.opens);
        assertEquals(20000, recorder.delayOf(ConnectionBridge.PING));

        PingHandler pingHandler = new PingHandler(recorder, recorder);
        pingHandler.setBefrestConfig(BefrestConfig.getInstance());
        // Each pong moves to the next interval and stays on the last one: 20000, 30000, then 30000
        // again.
        for (long expected : new long[]{20000, 30000, 30000}) {
            pingHandler.execute(wrap(new WebSocketMessage.Pong(null)));
            assertEquals(expected, recorder.delayOf(ConnectionBridge.PING));
        }
        // With the flag set, a pong reports close code 3 and schedules a refresh at the first
        // retry interval.
        pingHandler.execute(new WebSocketPipeLineMessage(new WebSocketMessage.Pong(null), true));
        assertEquals(3, recorder.closes.get(0).intValue());
        assertEquals(BefrestConfig.RETRY_INTERVAL[0], recorder.delayOf(ConnectionBridge.REFRESH));
    }

    @Test
    public void configsLastUntilTheirTtlAndTheSchemeFollowsSsl() {
        // With no scheme set and no ssl config, the scheme falls back to wss.
        UrlConnection.getInstance().setScheme(null);
        assertEquals("wss", UrlConnection.getInstance().getScheme());
        assertFalse(BefrestConfig.getInstance().isCrashReporting());
        // The pi entry is given ttl 1 so it has already lapsed when saved.
        saveConfigs("[{\"key\":\"ssl\",\"value\":false,\"ttl\":" + FUTURE + "},{\"key\":\"cr\",\"value\":true,\"ttl\":" + FUTURE + "},"
                + "{\"key\":\"pi\",\"value\":[20000],\"ttl\":1}]");
        assertEquals("ws", UrlConnection.getInstance().getScheme());
        assertTrue(BefrestConfig.getInstance().isCrashReporting());
        // A lapsed entry is ignored, and the default ping intervals are used.
        assertEquals(BefrestConfig.PING_INTERVALS, BefrestConfig.getInstance().getPingIntervals());
        // Saving ssl again with a lapsed ttl brings back wss, so the newer entry replaces the
        // earlier one that was still in force.
        saveConfigs("[{\"key\":\"ssl\",\"value\":false,\"ttl\":1}]");
        assertEquals("wss", UrlConnection.getInstance().getScheme());
    }

    @Test
    public void redirectSwitchesHostPortPathAndQuery() {
        UrlConnection url = UrlConnection.getInstance();
        url.setHost("127.0.0.1");
        url.setPort(8443);
        url.followRedirect("wss://push.example:9443/moved/7/shop?sdk=1");
        assertEquals("push.example", url.getHost());
        assertEquals(9443, url.getPort());
        assertEquals("/moved/7/shop", url.getPath());
        assertEquals("sdk=1", url.getQuery());
        // A redirect with only a path and query keeps the host from the previous redirect and
        // replaces path and query.
        url.followRedirect("/subscribe/7/shop?sdk=1&topics=news");
        assertEquals("push.example", url.getHost());
        assertEquals("/subscribe/7/shop", url.getPath());
        // Clears the scheme again, as the config test does at its start.
        url.setScheme(null);
    }

    @Test
    public void senderIdIsDeshuffled() {
        assertEquals("123456789012", Shuffler.deshuffle(JobsTest.SENDER_ID));
        assertNull(Shuffler.deshuffle(null));
    }

    @Test
    public void eventsAreLimitedSurviveAParcelAndBecomeAFrame() throws Exception {
        char[] longName = new char[150];
        Arrays.fill(longName, 'n');
        CustomEvent event = new CustomEvent(new String(longName));
        // A 150-character name is cut to 100 characters.
        assertEquals(100, event.getName().length());
        // Puts 25 keys, then overwrites k0 to k2 with a string, an int and a boolean. The frame
        // holds only 20 keys, so the later puts on existing keys count no extra.
        for (int i = 0; i < 25; i++)
            event.putAttribute("k" + i, (double) i);
        event.putAttribute("k0", "replaced");
        event.putAttribute("k1", 7);
        event.putAttribute("k2", true);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        BaseEventTracker copy = BaseEventTracker.CREATOR.createFromParcel(parcel);
        assertEquals(event.toString(), copy.toString());
        String frame = copy.generateTextStream();
        assertEquals(event.generateTextStream(), frame);
        // The frame is "E" followed by Base64 of the attribute JSON, so the prefix is dropped
        // before decoding.
        String json = new String(java.util.Base64.getDecoder().decode(frame.substring(1)), StandardCharsets.UTF_8);
        assertTrue(frame.startsWith("E") && !frame.contains("\n"));
        assertEquals(20, new org.json.JSONObject(json).length());
        assertEquals("replaced", new org.json.JSONObject(json).getString("k0"));
        // Types survive the round trip: k1 comes back as an int and k2 as a boolean.
        assertEquals(7, new org.json.JSONObject(json).get("k1"));
        assertEquals(true, new org.json.JSONObject(json).get("k2"));
    }

    private List<Object> read(String answer, byte[] frames) throws Exception {
        // Port 0 takes any free port and the backlog is 1; the reader gets the client end and the
        // test writes through the accepted peer end.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket peer = server.accept()) {
            WebSocketReader reader = new WebSocketReader(recorder, client, new WebSocketOptions(), "ReaderTest");
            reader.start();
            OutputStream out = peer.getOutputStream();
            out.write(answer.getBytes(StandardCharsets.UTF_8));
            out.write(frames);
            out.flush();
            // Ending the output gives the reader end of stream, so it finishes and the join
            // returns before the 5-second cap.
            peer.shutdownOutput();
            reader.join(5000);
        }
        // Returns the obj of each message the reader sent, in order, then clears the list so the
        // next call starts empty.
        List<Object> read = new ArrayList<>();
        for (Message message : recorder.sent)
            read.add(message.obj);
        recorder.sent.clear();
        return read;
    }

    @Test
    public void readerTurnsAnswersAndFramesIntoMessages() throws Exception {
        String open = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n";
        // The test expects these frames to produce a successful handshake, the text "hi!", a pong,
        // and a close with 1001 and "bye", in that order.
        List<Object> read = read(open, new byte[]{(byte) 0x01, 2, 'h', 'i', (byte) 0x80, 1, '!', (byte) 0x8A, 0,
                (byte) 0x88, 5, 0x03, (byte) 0xE9, 'b', 'y', 'e'});
        assertTrue(((WebSocketMessage.ServerHandshake) read.get(0)).mSuccess);
        assertEquals("hi!", ((WebSocketMessage.TextMessage) read.get(1)).payload);
        assertTrue(read.get(2) instanceof WebSocketMessage.Pong);
        assertEquals(1001, ((WebSocketMessage.Close) read.get(3)).mCode);
        assertEquals("bye", ((WebSocketMessage.Close) read.get(3)).mReason);

        // A 307 answer becomes a Redirect carrying the Location value, and a 401 answer becomes a
        // ServerError with its code and status text.
        assertEquals("/x", ((WebSocketMessage.Redirect) read("HTTP/1.1 307 Moved\r\nLocation: /x\r\n\r\n", new byte[0]).get(0)).location);
        WebSocketMessage.ServerError error = (WebSocketMessage.ServerError) read("HTTP/1.1 401 Unauthorized\r\n\r\n", new byte[0]).get(0);
        assertEquals(401, error.mStatusCode);
        assertEquals("Unauthorized", error.mStatusMessage);
        // Index 1 follows the handshake: one frame sequence is expected to give a
        // ProtocolViolation, and another, cut short by end of stream, a ConnectionLost.
        assertTrue(read(open, new byte[]{(byte) 0x81, (byte) 0x82, 1, 2, 3, 4, 'h', 'i'}).get(1) instanceof WebSocketMessage.ProtocolViolation);
        assertTrue(read(open, new byte[]{(byte) 0x81, 5, 'h'}).get(1) instanceof WebSocketMessage.ConnectionLost);
    }

    @Test
    public void writerOnASocketClosedOnThisSideReportsNoLostConnection() throws Exception {
        Socket closed = new Socket();
        closed.close();
        WebSocketWriter writer = new WebSocketWriter(Looper.getMainLooper(), recorder, closed, new WebSocketOptions());
        Message msg = Message.obtain();
        msg.obj = new WebSocketMessage.TextMessage("hi");
        // handleMessage is called directly rather than through the looper. Writing on a socket
        // already closed on this side must send nothing to the Recorder, so no lost connection is
        // reported.
        writer.handleMessage(msg);
        assertTrue(recorder.sent.isEmpty());
    }

    @Test
    public void clickTargetsOpenWithTheirPayload() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        // SMS builds an smsto: URI from the number and puts the text in the sms_body extra; EMAIL
        // builds a mailto: URI; OPEN_ACTIVITY sets the component to the given class name.
        Intent sms = Util.resolveIntent(gson.fromJson("{\"target\":\"SMS\",\"payload\":{\"number\":\"5\",\"text\":\"hi\"}}", Click.class), context, null);
        assertEquals("smsto:5", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        Intent email = Util.resolveIntent(gson.fromJson("{\"target\":\"EMAIL\",\"payload\":{\"address\":\"a@b.c\"}}", Click.class), context, null);
        assertEquals("mailto:a@b.c", email.getDataString());
        Intent activity = Util.resolveIntent(gson.fromJson("{\"target\":\"OPEN_ACTIVITY\",\"payload\":{\"className\":\"shop.Main\"}}", Click.class), context, null);
        assertEquals("shop.Main", activity.getComponent().getClassName());
    }

    @Test
    public void reportsStayUntilTheServerTakesThemAndCrashesOnlyWhileReportingIsOn() throws Exception {
        Host host = new Host();
        try (PushServer server = new PushServer(7, "shop", "other", true)) {
            UrlConnection.getInstance().setHost("127.0.0.1");
            UrlConnection.getInstance().setPort(server.getPort());
            // While crash reporting is off, a crash is not stored at all.
            WatchSdk.reportCrash(new IllegalStateException("off"), "first");
            assertNull(BefrestPreferences.getString("PREF_REPORT_CRASHES", null));
            saveConfigs("[{\"key\":\"cr\",\"value\":true,\"ttl\":" + FUTURE + "}]");
            WatchSdk.reportCrash(new IllegalStateException("on"), "second");
            // At this point init still holds "secret" while the server was built with "other"; the
            // flush leaves the stored report in place.
            ReportManager.getInstance().flushToServer(4);
            assertTrue(BefrestPreferences.getString("PREF_REPORT_CRASHES", null).contains("second"));
            // Re-inits with the same "other" value the server was built with.
            Befrest.getInstance().init(host.app, 7, "shop", "other");
            ReportManager.getInstance().flushToServer(3);
            assertTrue(BefrestPreferences.getString("PREF_REPORT_CRASHES", null).contains("second"));
            // A flush with 3 still keeps the report, but a flush with 4 delivers it to the crashes
            // path, and the stored value is then removed.
            ReportManager.getInstance().flushToServer(4);
            assertTrue(server.nextReport().startsWith("/reports/crashes"));
            assertNull(BefrestPreferences.getString("PREF_REPORT_CRASHES", null));
        }
    }
}
