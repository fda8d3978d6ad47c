/*
 * Turns WebSocket failures into a close callback and a reconnect schedule. Non-error messages pass
 * through unchanged and reset the consecutive-error count. An error message is mapped to an error
 * code and reason, reported through onClose, and consumed. Pending handshake-timeout, refresh and
 * connect messages are cancelled before the next step is queued. Unauthorized responses lead to
 * DISCONNECT; every other error leads to a delayed REFRESH whose delay grows with the number of
 * back-to-back errors.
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

public class ErrorHandler extends BasePipeWorker
        implements IPipeWorker<WebSocketPipeLineMessage, WebSocketPipeLineMessage> {

    private static final String TAG = "ErrorHandler";
    /**
     * Number of error messages since the last non-error message; it drives the back-off index.
     */
    private int prevErrors = 0;

    public ErrorHandler(@NonNull Handler messageHandler, @Nullable BefrestActionCallBack callBack) {
        super(messageHandler, callBack);
    }

    @Override
    public WebSocketPipeLineMessage execute(WebSocketPipeLineMessage msg) {
        WebSocketMessage.Message webSocketMessage = msg.getPayload();
        if (!isError(webSocketMessage)) {
            prevErrors = 0;
            return msg;
        }
        // Default code 6 also covers server errors whose status is neither 401 nor 403; their
        // status message is still used as the reason.
        int errorCode = 6; /* Unexpected error. */
        prevErrors++;
        String reason = "";
        if (webSocketMessage instanceof WebSocketMessage.ServerError) {
            WebSocketMessage.ServerError errorMsg = (WebSocketMessage.ServerError) webSocketMessage;
            if (errorMsg.mStatusCode == 401) {
                errorCode = 8; /* Unauthorized. */
            } else if (errorMsg.mStatusCode == 403) {
                errorCode = 11; /* Forbidden. */
            }
            reason = errorMsg.mStatusMessage;
        } else if (webSocketMessage instanceof WebSocketMessage.ConnectionLost) {
            errorCode = 3; /* Websockets connection lost. */
            reason = "WebSockets connection lost";
        } else if (webSocketMessage instanceof WebSocketMessage.ProtocolViolation) {
            errorCode = 4; /* Websockets protocol violation. */
            reason = "WebSockets protocol violation";
        } else if (webSocketMessage instanceof WebSocketMessage.Error) {
            errorCode = 5; /* WebSockets internal error. */
            reason = "WebSockets internal error";
        } else if (webSocketMessage instanceof WebSocketMessage.Close) {
            WebSocketMessage.Close msgClose = (WebSocketMessage.Close) webSocketMessage;
            // A close with status 1000 counts as a normal close (code 1); any other status is
            // reported as connection lost (code 3).
            errorCode = (msgClose.mCode == 1000 ? 1 /* WebSockets connection closed. */
                    : 3 /* WebSockets connection lost. */);
            reason = msgClose.mReason;
        }
        if (callBack != null) {
            callBack.onClose(errorCode, reason);
        }
        handler.removeMessages(ConnectionBridge.HANDSHAKE_TIMEOUT);
        handler.removeMessages(ConnectionBridge.REFRESH);
        handler.removeMessages(ConnectionBridge.CONNECT);
        // Unauthorized means no retry is scheduled; DISCONNECT is sent instead.
        if (errorCode == 8) {
            handler.sendEmptyMessage(ConnectionBridge.DISCONNECT);
            return null;
        }
        // The first error after a good message has prevErrors 1 and uses RETRY_INTERVAL[0]; the
        // fourth uses index 3, or the last entry if the array is shorter.
        long retryDelay = getNextReconnectInterval(prevErrors - 1);
        // A 403 ignores the back-off and waits ACCOUNT_SUSPENDED_RETRY_DELAY, though it still
        // raises prevErrors.
        if (errorCode == 11) {
            retryDelay = BefrestConfig.ACCOUNT_SUSPENDED_RETRY_DELAY;
        }
        /* Retry logic. */
        BefrestLog.v(TAG, "Trying to connect to server after " + retryDelay + " ms");
        handler.sendEmptyMessageDelayed(ConnectionBridge.REFRESH, retryDelay);
        return null;

    }

    private boolean isError(WebSocketMessage.Message webSocketMessage) {
        return webSocketMessage instanceof WebSocketMessage.ServerError ||
                webSocketMessage instanceof WebSocketMessage.ConnectionLost ||
                webSocketMessage instanceof WebSocketMessage.ProtocolViolation ||
                webSocketMessage instanceof WebSocketMessage.Error ||
                webSocketMessage instanceof WebSocketMessage.Close;
    }

    private long getNextReconnectInterval(int prevErrors) {
        // Indexes past the end are clamped to the last entry, so the delay stops growing once the
        // array is used up.
        return BefrestConfig.RETRY_INTERVAL[(prevErrors < BefrestConfig.RETRY_INTERVAL.length) ?
                prevErrors : BefrestConfig.RETRY_INTERVAL.length - 1];
    }
}
