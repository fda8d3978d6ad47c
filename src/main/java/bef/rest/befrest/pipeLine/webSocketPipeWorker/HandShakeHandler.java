/*
 * Reacts to the server handshake reply or to its timeout; every other message passes through
 * unchanged. A timeout raises a consecutive-timeout count and queues a REFRESH with growing
 * back-off. A real handshake resets that count, reports onOpen, cancels pending connect-related
 * messages, starts fetching the Firebase token and queues the first PING. Handshake messages are
 * consumed by returning null, and setBefrestConfig must be called before the first handshake for
 * the ping delay to come from the config.
 */
package bef.rest.befrest.pipeLine.webSocketPipeWorker;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bef.rest.befrest.ConnectionBridge;
import bef.rest.befrest.autobahnLibrary.WebSocketMessage;
import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestClientData;
import bef.rest.befrest.pipeLine.BasePipeWorker;
import bef.rest.befrest.pipeLine.IPipeWorker;
import bef.rest.befrest.pipeLine.WebSocketPipeLineMessage;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.FirebaseHandler;

public class HandShakeHandler extends BasePipeWorker
        implements IPipeWorker<WebSocketPipeLineMessage, WebSocketPipeLineMessage> {

    private static final String TAG = "HandShakeHandler";
    /**
     * Delay before the first ping; it is read once from the config and kept for later handshakes.
     */
    private long pingDelay = 0;
    /**
     * Consecutive handshake timeouts; a successful handshake resets it.
     */
    private int prevTimeouts = 0;
    private BefrestConfig befrestConfig;
    private FirebaseHandler firebaseHandler;

    public HandShakeHandler(@NonNull Handler handler, @Nullable BefrestActionCallBack callbacks) {
        super(handler, callbacks);
    }

    public void setBefrestConfig(BefrestConfig befrestConfig) {
        this.befrestConfig = befrestConfig;
    }

    public void setFirebaseHandler(FirebaseHandler firebaseHandler) {
        this.firebaseHandler = firebaseHandler;
    }

    @Override
    public WebSocketPipeLineMessage execute(WebSocketPipeLineMessage msg) {
        WebSocketMessage.Message message = msg.getPayload();
        if (!isHandshakeMessage(message)) {
            return msg;
        }
        // pingDelay is fixed on the first handshake that has a config. If reading the config
        // throws, the first static PING_INTERVALS entry is used instead.
        try {
            if (pingDelay == 0 && befrestConfig != null)
                pingDelay = befrestConfig.getPingIntervals()[0];
        } catch (Exception e) {
            pingDelay = BefrestConfig.PING_INTERVALS[0];
        }
        // A timeout arrives as a handshake message flagged by isTimeOut, so it is checked here
        // before the success path runs.
        if (msg.isTimeOut()) {
            BefrestLog.e(TAG, "Server handshake response timed out.");
            prevTimeouts++;
            handler.removeMessages(ConnectionBridge.REFRESH);
            handler.removeMessages(ConnectionBridge.PING);
            // The first timeout uses RETRY_INTERVAL[0], the second index 1, and so on, clamped to
            // the last entry by getRetryDelay.
            long retryDelay = getRetryDelay(prevTimeouts - 1);
            BefrestLog.v(TAG, "Trying to connect to server after " + retryDelay + " ms");
            handler.sendEmptyMessageDelayed(ConnectionBridge.REFRESH, retryDelay);
        } else {
            BefrestLog.v(TAG, "HandShakeHandler: Server handshake response.");
            prevTimeouts = 0;
            if (callBack != null) {
                callBack.onOpen();
            }
            /* Succeeded connection to server. */
            handler.removeMessages(ConnectionBridge.HANDSHAKE_TIMEOUT);
            handler.removeMessages(ConnectionBridge.REFRESH);
            handler.removeMessages(ConnectionBridge.CONNECT);
            if (firebaseHandler != null) {
                // The token arrives asynchronously and is passed back to the handler as
                // SEND_FIREBASE_ID with the token as obj.
                firebaseHandler.retrieveFirebaseId(BefrestClientData.getInstance().getSenderId(), (token, status) -> {
                    Message tokenMessage = Message.obtain();
                    tokenMessage.what = ConnectionBridge.SEND_FIREBASE_ID;
                    tokenMessage.obj = token;
                    handler.sendMessage(tokenMessage);
                });
            }
            BefrestLog.v(TAG, "Send ping after " + pingDelay + " ms");
            handler.sendEmptyMessageDelayed(ConnectionBridge.PING, pingDelay);
        }
        return null;
    }

    private boolean isHandshakeMessage(WebSocketMessage.Message message) {
        return message instanceof WebSocketMessage.ServerHandshake;
    }

    private long getRetryDelay(int prevTimeouts) {
        return BefrestConfig.RETRY_INTERVAL[(prevTimeouts < BefrestConfig.RETRY_INTERVAL.length) ?
                prevTimeouts : BefrestConfig.RETRY_INTERVAL.length - 1];
    }

}
