/*
 * A Handler that moves every connection command and socket event onto one looper thread, so they
 * are handled one at a time and in order. Commands arrive as what-codes, and each one runs a
 * WebSocketConnection action such as connect, disconnect, ping or sending text. Socket events, and
 * timeouts turned into synthetic events, are wrapped as WebSocketPipeLineMessage and run through
 * the websocket pipeline. Text that pipeline returns, when not flagged as a timeout, becomes a
 * BefrestMessage and goes through the Befrest pipeline. Both pipelines are set through setters,
 * and until they are set, pipeline-bound messages are logged and dropped.
 */
package bef.rest.befrest;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import bef.rest.befrest.autobahnLibrary.WebSocketMessage;
import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.eventTracker.BaseEventTracker;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.SameInputOutputPipeLine;
import bef.rest.befrest.pipeLine.WebSocketPipeLineMessage;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestException;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.BefrestPreferences;
import bef.rest.befrest.utils.UrlConnection;
import bef.rest.befrest.utils.Util;
import bef.rest.befrest.utils.WatchSdk;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public class ConnectionBridge extends Handler {

    private static final String TAG = "ConnectionBridge";

    /**
     * Command codes for msg.what. These codes are only read when msg.obj is not a
     * WebSocketMessage.Message, because such an obj is treated as a socket event whatever its what
     * value is.
     */
    public static final int PING = 1;
    public static final int PING_TIMEOUT = 2;
    public static final int HANDSHAKE_TIMEOUT = 3;
    public static final int SEND_FIREBASE_ID = 4;
    public static final int SEND_ACK = 5;
    public static final int CONNECT = 6;
    public static final int DISCONNECT = 7;
    public static final int STOP = 8;
    public static final int REFRESH = 10;
    public static final int EVENT = 11;

    private WebSocketConnection webSocketConnection;
    private BefrestActionCallBack callBack;
    private SameInputOutputPipeLine<WebSocketPipeLineMessage> webSocketPipe;
    private SameInputOutputPipeLine<BefrestPipeLineMessage> befrestMessagePipe;

    public ConnectionBridge(Looper looper, BefrestActionCallBack callBack) {
        super(looper);
        this.callBack = callBack;
        // The connection receives this handler and passes it to the reader and writer it creates.
        // That is how socket events come back into handleMessage.
        webSocketConnection = new WebSocketConnection(this, UrlConnection.getInstance());
    }

    void setWebSocketPipe(SameInputOutputPipeLine<WebSocketPipeLineMessage> webSocketPipe) {
        this.webSocketPipe = webSocketPipe;
    }

    void setBefrestMessagePipe(SameInputOutputPipeLine<BefrestPipeLineMessage> befrestMessagePipe) {
        this.befrestMessagePipe = befrestMessagePipe;
    }

    /**
     * If connect returns true, a handshake attempt is under way, so HANDSHAKE_TIMEOUT is scheduled
     * after BefrestConfig.TIMEOUT and the callback is told. If it returns false, the connection is
     * already up and nothing is scheduled.
     */
    private void connect() {
        BefrestLog.i(TAG, "Connecting to server");
        try {
            boolean tryingConnecting = webSocketConnection.connect();
            if (tryingConnecting) {
                sendEmptyMessageDelayed(HANDSHAKE_TIMEOUT, BefrestConfig.TIMEOUT);
                callBack.connecting();
            }
        } catch (SocketTimeoutException e) {
            BefrestLog.i(TAG, "Switch to ws and port 80");
            UrlConnection.getInstance().setScheme("ws");
            UrlConnection.getInstance().setPort(80);
            webSocketConnection.setUrlConnection(UrlConnection.getInstance());
            // Each failure branch forwards ConnectionLost with what 0. handleMessage routes it
            // into the websocket pipeline because its obj is a WebSocketMessage.Message.
            forward(
                    new WebSocketMessage.ConnectionLost(),
                    0
            );
            e.printStackTrace();
            WatchSdk.reportCrash(e, null);
        } catch (IOException e) {
            e.printStackTrace();
            forward(
                    new WebSocketMessage.ConnectionLost(),
                    0
            );
            WatchSdk.reportCrash(e, null);
        } catch (BefrestException.NetworkException e) {
            BefrestLog.w(TAG, "Internet connection is not available");
            forward(
                    new WebSocketMessage.ConnectionLost(),
                    0
            );
        } catch (Throwable throwable) {
            forward(
                    new WebSocketMessage.ConnectionLost(),
                    0
            );
            throwable.printStackTrace();
        }
    }


    private void disconnect() {
        BefrestLog.i(TAG, "Disconnecting from server");
        // Clears every pending message on this handler, including any queued PING, timeout or
        // CONNECT, before the socket is closed. Otherwise a stale timeout could fire against the
        // next connection.
        removeCallbacksAndMessages(null);
        webSocketConnection.disconnectSocket();
    }

    private void pingServer() {
        BefrestLog.v(TAG, "Ping Server Request");
        webSocketConnection.sendMessage(new WebSocketMessage.Ping("78923".getBytes()));
        // If this message is left to fire, it reaches the pipeline as an empty Pong flagged as a
        // timeout.
        sendEmptyMessageDelayed(PING_TIMEOUT, BefrestConfig.TIMEOUT);
    }

    @Override
    public void handleMessage(@NonNull final Message msg) {
        //Just convert Befrest WebSocketMessages to WebSocketPipelineMessages. otherwise, call this class's methods.
        WebSocketPipeLineMessage webSocketPipeLineMessage = null;
        // Socket events posted through forward land here, whatever their what value is.
        if (msg.obj instanceof WebSocketMessage.Message) {
            WebSocketMessage.Message webSocketMessage = (WebSocketMessage.Message) msg.obj;
            webSocketPipeLineMessage = new WebSocketPipeLineMessage(webSocketMessage);
        } else {
            switch (msg.what) {
                case PING_TIMEOUT:
                    // A timeout is reported to the pipeline in the same form as a real event, with
                    // the timeout flag set to true. For a handshake timeout, that is a failed
                    // ServerHandshake.
                    webSocketPipeLineMessage = new WebSocketPipeLineMessage(new WebSocketMessage.Pong(null), true);
                    break;
                case PING:
                    pingServer();
                    break;
                case HANDSHAKE_TIMEOUT:
                    webSocketPipeLineMessage = new WebSocketPipeLineMessage(new WebSocketMessage.ServerHandshake(false), true);
                    break;
                case SEND_FIREBASE_ID:
                    // The token is sent only if buildFcmToken returns non-null, but it is saved to
                    // preferences in both cases.
                    if (msg.obj instanceof String) {
                        String fcmToken = (String) msg.obj;
                        String convertedMessage = Util.buildFcmToken(fcmToken);
                        if (convertedMessage != null)
                            webSocketConnection.sendMessage(new WebSocketMessage.TextMessage(convertedMessage));

                        BefrestPreferences.saveString("PREF_FCM_TOKEN", fcmToken);
                    }
                    break;
                case SEND_ACK:
                    if (msg.obj instanceof String) {
                        String message = (String) msg.obj;
                        webSocketConnection.sendMessage(new WebSocketMessage.TextMessage(message));
                    }
                    break;
                case CONNECT:
                    connect();
                    break;
                case DISCONNECT:
                    disconnect();
                    break;
                case STOP:
                    // stop queues Close and Quit and waits up to one second on each thread. The
                    // socket is then closed by DISCONNECT one second later. If stop is
                    // interrupted, DISCONNECT is not scheduled.
                    try {
                        webSocketConnection.stop();
                        sendEmptyMessageDelayed(DISCONNECT, 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case REFRESH:
                    // Reloads the URL settings first so the reconnect uses them. disconnect also
                    // clears any queued messages before connect runs.
                    webSocketConnection.setUrlConnection(UrlConnection.getInstance());
                    disconnect();
                    connect();
                    break;
                case EVENT:
                    if (msg.obj instanceof BaseEventTracker) {
                        BaseEventTracker event = (BaseEventTracker) msg.obj;
                        String eventText = null;
                        // If serialisation fails with a JSONException, the event is logged and
                        // nothing is sent.
                        try {
                            eventText = event.generateTextStream();
                            webSocketConnection.sendMessage(
                                    new WebSocketMessage.TextMessage(eventText)
                            );
                        } catch (JSONException e) {
                            BefrestLog.e(TAG, "Error sending event.");
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        //If new message generated to communicate with WebSocket Pipeline.
        if (webSocketPipeLineMessage != null) {

            BefrestLog.d(TAG, "handleMessage: " + webSocketPipeLineMessage.toString());

            //If pipeline was null.
            if (webSocketPipe == null) {
                BefrestLog.i(TAG, "WebSocket pipe is null.");
                return;
            }

            // A null result means the pipeline handled the message itself, so nothing more
            // happens.
            WebSocketPipeLineMessage pipeOutput = webSocketPipe.execute(webSocketPipeLineMessage);

            if (pipeOutput == null) {
                return;
            }

            WebSocketMessage.Message pipeOutputMessage = pipeOutput.getPayload();


            //If Pipeline output was a WebSocket Server 'Text Message'
            if (pipeOutputMessage instanceof WebSocketMessage.TextMessage && !pipeOutput.isTimeOut()) {

                WebSocketMessage.TextMessage serverTextMessage = (WebSocketMessage.TextMessage) pipeOutputMessage;

                //Just pass Befrest Server messages to Befrest Pipeline
                if (serverTextMessage.payload != null) {
                    BefrestMessage befrestMessage = new BefrestMessage(serverTextMessage.payload);
                    BefrestPipeLineMessage befrestPipeLineMessage = new BefrestPipeLineMessage(befrestMessage);

                    //If Befrest Pipeline was null.
                    if (befrestMessagePipe == null) {
                        BefrestLog.i(TAG, "Befrest pipe is null.");
                        return;
                    }

                    befrestMessagePipe.execute(befrestPipeLineMessage);
                }
            }
        }
    }

    /**
     * forward message to ConnectionBridge and set what and obj
     *
     * @param obj input Object
     * @param what message what field
     */
    public void forward(Object obj, int what) {
        // obtainMessage takes a pooled Message that targets this handler. sendMessage queues it at
        // the back, so it is handled on the looper thread after everything already queued.
        Message message = obtainMessage();
        message.obj = obj;
        message.what = what;
        sendMessage(message);
    }
}
