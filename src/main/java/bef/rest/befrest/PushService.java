/*
 * Runs the push connection as an Android service. It starts a background HandlerThread and builds
 * a ConnectionBridge handler on that thread's looper, then plugs two worker pipelines into the
 * bridge: one for WebSocket-level messages and one for Befrest messages. Start intents become
 * event strings that handleEvent turns mostly into empty messages for the bridge (CONNECT,
 * REFRESH, DISCONNECT, STOP). Every worker gets this service as its BefrestActionCallBack, so
 * opens, closes and received messages come back here and are rebroadcast to the app through
 * BefrestContract via the main-thread handler. The wake lock taken before connecting is released
 * on open or on destroy.
 */
package bef.rest.befrest;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestConnectionMode;
import bef.rest.befrest.befrest.BefrestContract;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.eventTracker.BaseEventTracker;
import bef.rest.befrest.models.AnalyticsType;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.SameInputOutputPipeLine;
import bef.rest.befrest.pipeLine.WebSocketPipeLineMessage;
import bef.rest.befrest.pipeLine.befrestPipeWorker.AckHandler;
import bef.rest.befrest.pipeLine.befrestPipeWorker.ControlMessageHandler;
import bef.rest.befrest.pipeLine.befrestPipeWorker.MessageParser;
import bef.rest.befrest.pipeLine.befrestPipeWorker.NotificationHandler;
import bef.rest.befrest.pipeLine.befrestPipeWorker.TextMessageHandler;
import bef.rest.befrest.pipeLine.webSocketPipeWorker.ErrorHandler;
import bef.rest.befrest.pipeLine.webSocketPipeWorker.HandShakeHandler;
import bef.rest.befrest.pipeLine.webSocketPipeWorker.PingHandler;
import bef.rest.befrest.pipeLine.webSocketPipeWorker.RedirectHandler;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.BefrestPreferences;
import bef.rest.befrest.utils.FirebaseHandler;
import bef.rest.befrest.utils.SDKConst;
import bef.rest.befrest.utils.Util;
import bef.rest.befrest.utils.WatchSdk;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PushService extends Service implements BefrestActionCallBack {
    private static String TAG = PushService.class.getName();
    private HandlerThread befrestThread;
    private ConnectionBridge connectionBridge;
    private Handler mainThreadHandler;
    /**
     * Read by handleServiceStop: when set, a SERVICE_STOPPED event stops the service instead of
     * reconnecting. A RETRY event clears it.
     */
    private boolean retryInProgress;
    /**
     * Refreshed from PREF_FCM_TOKEN on every start command. On Android versions below O,
     * onTaskRemoved sets an alarm only when this is false.
     */
    private boolean hasFcmToken;

    /**
     * Acquired, or handed back to Util.acquireConnectWakeLock for reuse, just before CONNECT is
     * queued. It is released in onOpen and in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds one FirebaseHandler and one Gson, so both pipelines share the same instances.
     */
    private Container container;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        try {
            // The thread must be started before initializeConnectionBridge asks for its looper,
            // because HandlerThread.getLooper returns null for a thread that is not alive.
            befrestThread = new HandlerThread("BefrestConnectionThread");
            befrestThread.start();
            container = new Container();
            // stopSelf only requests a stop and does not return here, so the rest of onCreate
            // still runs and the bridge is still built.
            if (!Befrest.getInstance().isBefrestInitialized())
                stopSelf();
            // A Handler created without a looper binds to the current thread's looper. onCreate
            // runs on the main thread, so everything posted here runs there.
            mainThreadHandler = new Handler();
            initializeConnectionBridge();
            super.onCreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            hasFcmToken = BefrestPreferences.getString("PREF_FCM_TOKEN", null) != null;
            String intentEvent = Util.getIntentEvent(intent);
            BefrestLog.v(TAG, "onStartCommand : with Intent : " + intentEvent);
            handleEvent(intentEvent, intent);
            // Not marked running when handling the event threw, which is logged; the return value
            // is START_NOT_STICKY in every case.
            Befrest.getInstance().setServiceRunning(true);
        } catch (Throwable t) {
            BefrestLog.e(TAG, "onStartCommand failed: " + t);
        }
        return START_NOT_STICKY;
    }

    /**
     * Unknown event strings fall through to tryToConnect. A null event makes the string switch
     * throw NullPointerException, which onStartCommand catches and logs.
     */
    public void handleEvent(String event, Intent intent) {
        switch (event) {
            case "REFRESH":
                connectionBridge.sendEmptyMessage(ConnectionBridge.REFRESH);
                break;
            case "RETRY":
                // Cleared before connecting, so a later SERVICE_STOPPED event reconnects rather
                // than stopping the service.
                retryInProgress = false;
                tryToConnect();
                break;
            case "NETWORK_DISCONNECTED":
                WatchSdk.reportAnalytics(AnalyticsType.NETWORK_DISCONNECTED);
                connectionBridge.sendEmptyMessage(ConnectionBridge.DISCONNECT);
                break;
            case "SERVICE_STOPPED":
                handleServiceStop();
                break;
            case "PING":
                BefrestLog.e(TAG, "event stop");
                break;
            case "EVENT":
                // The tracker parcel from the DATA extra is handed to the bridge under the EVENT
                // code for the connection thread to process.
                BaseEventTracker eventTracker = intent.getParcelableExtra("DATA");
                connectionBridge.forward(eventTracker, ConnectionBridge.EVENT);
                break;
            default:
                tryToConnect();
                break;
        }
    }

    private void initializeConnectionBridge() {
        // The bridge must exist before the pipelines are built, because every worker in both
        // pipelines is constructed with it as its handler.
        connectionBridge = new ConnectionBridge(befrestThread.getLooper(), this);
        connectionBridge.setWebSocketPipe(container.getWebSocketPipe(connectionBridge ,this));
        connectionBridge.setBefrestMessagePipe(container.getBefrestMessagePipe(connectionBridge ,this));
    }

    /**
     * When no connect is queued, either because the bridge is missing or because free memory is 5
     * MB or less, the low-memory broadcast (kind 6) goes out and the service stops.
     */
    private void tryToConnect() {
        if (!connectIfEnoughMemory()) {
            onLowingMemory();
            BefrestLog.w(TAG, "memory is low and befrest can't be start");
            stopSelf();
        }
    }

    /**
     * Returns true whenever memory suffices, even if acquiring the wake lock or queuing CONNECT
     * throws, because that exception is swallowed. It returns false only when the bridge is null
     * or memory is short.
     */
    private boolean connectIfEnoughMemory() {
        if (connectionBridge == null)
            return false;
        if (existsEnoughMemory()) {
            try {
                wakeLock = Util.acquireConnectWakeLock(wakeLock);
                connectionBridge.sendEmptyMessage(ConnectionBridge.CONNECT);
                Befrest.getInstance().setBefrestStarted(true);
            } catch (Exception ex) {
            }
            return true;
        }
        return false;
    }

    private boolean existsEnoughMemory() {
        ActivityManager.MemoryInfo memoryInfo = Util.getAvailableMemory(this);
        // Integer division truncates to whole megabytes, and the test is strictly greater than 5.
        // For example, 8388608 bytes gives 8 and passes, while 5767168 bytes (5.5 MB) gives 5 and
        // fails.
        long availableMegs = memoryInfo.availMem / 1048576L;
        return (availableMegs > 5);
    }

    private void scheduleReconnect() {
    }

    private void handleServiceStop() {
        // Does nothing unless a connect was started earlier. Otherwise it reconnects, or it stops
        // the service when a retry is pending.
        if (Befrest.getInstance().isBefrestStarted()) {
            if (!retryInProgress)
                connectIfEnoughMemory();
            else
                stopSelf();
        }
    }

    /**
     * Orders messages by ascending timestamp using compareTo on getTimeStamp. onBefrestMessage
     * uses it before handing messages to the app.
     */
    public Comparator<BefrestMessage> comparator = (lhs, rhs) -> lhs.getTimeStamp().compareTo(rhs.getTimeStamp());

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Below Android O the service keeps running and only falls back to an alarm when there is
        // no FCM token. On O and later it stops watching the app lifecycle and stops itself.
        if (SDKConst.SDK_INT < android.os.Build.VERSION_CODES.O) {
            BefrestLog.i(TAG, "onTaskRemoved : ");
            if (!hasFcmToken)
                BefrestContract.getInstance().setAlarmService();
        } else {
            Befrest.getInstance().unregisterWatchAppLifeCycle();
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onOpen() {
        // Once the socket is open, the wake lock held for the connect attempt is no longer needed.
        // The null check covers opens without a prior acquire.
        if (wakeLock != null) {
            wakeLock.release();
            BefrestLog.i(TAG, "wakeLock successfully released");
        }
        onBefrestConnect();
        // The connected-state broadcast is posted to the main-thread handler, while the connect
        // broadcast just above is sent on the calling thread.
        mainThreadHandler.post(() -> onChangedConnection(BefrestConnectionMode.CONNECTED, ""));
    }

    @Override
    public void onDestroy() {
        BefrestLog.w(TAG, "------------------------onDestroy: Start------------------------");
        try {
            // Queues the bridge's own teardown on the connection thread before waiting on that
            // thread.
            connectionBridge.sendEmptyMessage(ConnectionBridge.STOP);
            // Waits at most one second for the connection thread, so a stuck teardown cannot block
            // onDestroy; STOP is queued first so the thread can run it before the join.
            befrestThread.join(1000);
            befrestThread = null;
            if (wakeLock != null) {
                wakeLock.release();
                BefrestLog.i(TAG, "wakeLock successfully released");
            }
            Befrest.getInstance().setServiceRunning(false);
            Befrest.getInstance().setBefrestStarted(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared outside the try, so the field is nulled even when teardown threw.
        connectionBridge = null;
        BefrestLog.w(TAG, "------------------------onDestroy: Finish------------------------");
        super.onDestroy();
    }

    @Override
    public void onClose(int code, String reason) {
        // The connection mode is set right away on the calling thread, while the broadcast runs
        // later on the main thread.
        mainThreadHandler.post(() -> onChangedConnection(BefrestConnectionMode.DISCONNECTED, reason));
        Befrest.getInstance().setBefrestConnectionMode(BefrestConnectionMode.DISCONNECTED);
        BefrestLog.w(TAG, "onClose: connection close with code :" + code + " and reason : " + reason);
        // Close codes 8 and 11 broadcast an authorization problem (kind 1) with the same code.
        // Code 10 broadcasts out-of-memory (kind 5) and stops the service. Any other code goes to
        // scheduleReconnect.
        switch (code) {
            case 11:
            case 8:
                mainThreadHandler.post(() -> onAuthorizeProblem(code, reason));
                break;
            case 10:
                onOutOfMemory();
                stopSelf();
                break;
            default:
                scheduleReconnect();
                break;
        }
    }

    @Override
    public void connecting() {
        mainThreadHandler.post(() -> onChangedConnection(BefrestConnectionMode.CONNECTING, ""));
    }

    @Override
    public void onBefrestMessage(@NonNull List<BefrestMessage> msg) {
        // Sorts the caller's list in place, then posts that same list object to the main thread.
        // Receivers therefore get messages in ascending timestamp order.
        Collections.sort(msg, comparator);
        mainThreadHandler.post(() -> onPushReceived(msg));
    }

    protected void onPushReceived(@NonNull List<BefrestMessage> messages) {
        BefrestLog.i(TAG, "onPushReceived: PushReceived with size  " + messages.size());
        // The array is typed BefrestMessage[] and sized to the list, so toArray fills it directly
        // without allocating another array.
        Parcelable[] data = new BefrestMessage[messages.size()];
        Bundle b = new Bundle(1);
        b.putParcelableArray("KEY_MESSAGE_PASSED", messages.toArray(data));
        BefrestContract.getInstance().sendBefrestBroadcast(this, 0, b);
    }

    /**
     * Sends kind 4, carrying the mode as a Serializable and the reason as a string. Callers pass
     * an empty reason for the CONNECTING and CONNECTED modes.
     */
    protected void onChangedConnection(BefrestConnectionMode connectionMode, String failureReason) {
        Bundle b = new Bundle(1);
        b.putSerializable("KEY_MESSAGE_PASSED", connectionMode);
        b.putString("FAILURE_REASON", failureReason);
        BefrestContract.getInstance().sendBefrestBroadcast(this, 4, b);
    }

    /**
     * Sends kind 1. KEY_MESSAGE_PASSED carries the numeric close code here, not a mode or message
     * array.
     */
    protected void onAuthorizeProblem(int code, String failureReason) {
        Bundle b = new Bundle(1);
        b.putInt("KEY_MESSAGE_PASSED", code);
        b.putString("FAILURE_REASON", failureReason);
        BefrestContract.getInstance().sendBefrestBroadcast(this, 1, b);
    }

    /**
     * The number given to sendBefrestBroadcast picks the broadcast kind. These helpers use 3 for
     * connected, 5 for out of memory, 6 for low memory and 2 for refreshed, with no payload
     * bundle.
     */
    protected void onBefrestConnect() {
        BefrestContract.getInstance().sendBefrestBroadcast(this, 3, null);
    }

    protected void onOutOfMemory() {
        BefrestContract.getInstance().sendBefrestBroadcast(this, 5, null);
    }

    protected void onLowingMemory() {
        BefrestContract.getInstance().sendBefrestBroadcast(this, 6, null);
    }

    protected void connectionRefreshed() {
        BefrestContract.getInstance().sendBefrestBroadcast(this, 2, null);
    }

    /**
     * Builds both pipelines. Its single FirebaseHandler and Gson are passed to the handshake,
     * control and notification workers, so they all use the same objects.
     */
    private static class Container {

        private FirebaseHandler firebaseHandler = new FirebaseHandler();
        private Gson gson = new Gson();

        public FirebaseHandler getFirebaseHandler() {
            return firebaseHandler;
        }

        public Gson getGson() {
            return gson;
        }

        SameInputOutputPipeLine<WebSocketPipeLineMessage> getWebSocketPipe(Handler connectionBridge, BefrestActionCallBack callBack) {
            // Each worker gets the bridge handler and the callback. Only the handshake and ping
            // workers also receive the shared BefrestConfig, and only the handshake worker gets
            // the FirebaseHandler.
            SameInputOutputPipeLine<WebSocketPipeLineMessage> webSocketPipe = new SameInputOutputPipeLine<>();
            ErrorHandler errorHandler = new ErrorHandler(connectionBridge, callBack);
            HandShakeHandler handShakeHandler = new HandShakeHandler(connectionBridge, callBack);
            handShakeHandler.setBefrestConfig(BefrestConfig.getInstance());
            handShakeHandler.setFirebaseHandler(getFirebaseHandler());
            PingHandler pingHandler = new PingHandler(connectionBridge, callBack);
            RedirectHandler redirectHandler = new RedirectHandler(connectionBridge, callBack);
            pingHandler.setBefrestConfig(BefrestConfig.getInstance());
            webSocketPipe.register(errorHandler);
            webSocketPipe.register(handShakeHandler);
            webSocketPipe.register(pingHandler);
            webSocketPipe.register(redirectHandler);
            return webSocketPipe;
        }

        SameInputOutputPipeLine<BefrestPipeLineMessage> getBefrestMessagePipe(Handler connectionBridge, BefrestActionCallBack callBack) {
            // MessageParser is registered first, ahead of the control, ack, text and notification
            // workers. NotificationHandler alone also receives the context taken from the Befrest
            // singleton.
            SameInputOutputPipeLine<BefrestPipeLineMessage> befrestMessagePipe = new SameInputOutputPipeLine<>();
            MessageParser messageParser = new MessageParser(connectionBridge, callBack);
            ControlMessageHandler controlMessageHandler = new ControlMessageHandler(connectionBridge, callBack);
            controlMessageHandler.setFirebaseHandler(getFirebaseHandler());
            controlMessageHandler.setGson(getGson());
            controlMessageHandler.setBefrestConfig(BefrestConfig.getInstance());
            AckHandler ackHandler = new AckHandler(connectionBridge,callBack);
            TextMessageHandler textMessageHandler = new TextMessageHandler(connectionBridge, callBack);
            NotificationHandler notificationHandler = new NotificationHandler(Befrest.getInstance().getContext(), connectionBridge, callBack);
            notificationHandler.setGson(getGson());
            befrestMessagePipe.register(messageParser);
            befrestMessagePipe.register(controlMessageHandler);
            befrestMessagePipe.register(ackHandler);
            befrestMessagePipe.register(textMessageHandler);
            befrestMessagePipe.register(notificationHandler);
            return befrestMessagePipe;
        }
    }
}
