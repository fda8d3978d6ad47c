/*
 * Handles a server redirect during connection. The new location is handed to UrlConnection, the
 * handshake timeout is cancelled and an immediate REFRESH is queued. Non-redirect messages pass
 * through unchanged.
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
import bef.rest.befrest.utils.UrlConnection;

public class RedirectHandler extends BasePipeWorker
        implements IPipeWorker<WebSocketPipeLineMessage, WebSocketPipeLineMessage> {
    private static final String TAG = "RedirectHandler";

    public RedirectHandler(@NonNull Handler messageHandler, @Nullable BefrestActionCallBack callBack) {
        super(messageHandler, callBack);
    }

    @Override
    public WebSocketPipeLineMessage execute(WebSocketPipeLineMessage msg) {
        WebSocketMessage.Message message = msg.getPayload();
        if (!isRedirectMessage(message)) {
            return msg;
        }
        WebSocketMessage.Redirect msgRedirect = (WebSocketMessage.Redirect) message;

        // A redirect without a location is consumed and nothing is rescheduled, so any pending
        // handshake timeout stays in place.
        if (msgRedirect.location == null) {
            return null;
        }
        UrlConnection.getInstance().followRedirect(msgRedirect.location);
        handler.removeMessages(ConnectionBridge.HANDSHAKE_TIMEOUT);
        // reconnect right away to the redirected location
        handler.sendEmptyMessage(ConnectionBridge.REFRESH);
        // Unlike the other handled cases in these workers, the redirect message itself is returned
        // rather than null.
        return msg;
    }

    private boolean isRedirectMessage(WebSocketMessage.Message message) {
        return message instanceof WebSocketMessage.Redirect;
    }
}
