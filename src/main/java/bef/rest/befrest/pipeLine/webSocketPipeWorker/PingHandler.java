/*
 * Drives the keep-alive cycle from pong replies and pong timeouts; other messages pass through
 * unchanged. A pong cancels pending connect, refresh and pong-timeout messages, then queues the
 * next PING after a delay that steps through the configured intervals. A pong timeout reports a
 * lost connection through onClose, resets the step and queues a REFRESH after the first retry
 * interval. Pong messages are consumed and return null.
 */
package bef.rest.befrest.pipeLine.webSocketPipeWorker;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bef.rest.befrest.ConnectionBridge;
import bef.rest.befrest.autobahnLibrary.WebSocketMessage;
import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.pipeLine.BasePipeWorker;
import bef.rest.befrest.pipeLine.IPipeWorker;
import bef.rest.befrest.pipeLine.WebSocketPipeLineMessage;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestLog;

public class PingHandler extends BasePipeWorker
        implements IPipeWorker<WebSocketPipeLineMessage, WebSocketPipeLineMessage> {
    private static final String TAG = "PingHandler";
    /**
     * Counts the pongs received since the last pong timeout; in this class only a timeout resets
     * it.
     */
    private int prevPings = 0;
    private long[] pingIntervals;
    private BefrestConfig befrestConfig;

    public PingHandler(@NonNull Handler handler, @Nullable BefrestActionCallBack callbacks) {
        super(handler, callbacks);
    }

    public void setBefrestConfig(BefrestConfig befrestConfig) {
        this.befrestConfig = befrestConfig;
    }

    @Override
    public WebSocketPipeLineMessage execute(WebSocketPipeLineMessage msg) {
        WebSocketMessage.Message message = msg.getPayload();
        if (!isPongMessage(message)) {
            return msg;
        }
        // The intervals are taken from the config on the first pong only. If the config was never
        // set, pingIntervals stays null and the interval lookup throws.
        if (pingIntervals == null && befrestConfig != null)
            pingIntervals = befrestConfig.getPingIntervals();
        // A pong timeout skips the back-off: the reconnect waits RETRY_INTERVAL[0], and prevPings
        // restarts at 0 so the next connection's pings begin with the first interval.
        if (msg.isTimeOut()) {
            BefrestLog.e(TAG, "Server Pong response timed out.");
            if (callBack != null)
                callBack.onClose(3, "Server Pong timeout"); /* Websocket Connection lost. */
            prevPings = 0;
            /* Retry logic. */
            handler.removeMessages(ConnectionBridge.PING);
            BefrestLog.v(TAG, "Trying to connect to server after " + BefrestConfig.RETRY_INTERVAL[0] + " ms");
            handler.sendEmptyMessageDelayed(ConnectionBridge.REFRESH, BefrestConfig.RETRY_INTERVAL[0]);
        } else {
            // Consecutive pongs step through the intervals: pong n waits pingIntervals[n-1], and the
            // last entry once n passes the array length.
            prevPings++;
            handler.removeMessages(ConnectionBridge.CONNECT);
            handler.removeMessages(ConnectionBridge.REFRESH);
            handler.removeMessages(ConnectionBridge.PING_TIMEOUT);
            long pingDelay = getNextPingInterval(prevPings - 1);
            BefrestLog.v(TAG, "Send ping after " + pingDelay + " ms");
            handler.sendEmptyMessageDelayed(ConnectionBridge.PING, pingDelay);
        }
        return null;
    }

    private boolean isPongMessage(WebSocketMessage.Message message) {
        return message instanceof WebSocketMessage.Pong;
    }

    private long getNextPingInterval(int prevPings) {
        return pingIntervals[(prevPings < pingIntervals.length) ? prevPings : pingIntervals.length - 1];
    }

}
