package bef.rest.befrest.autobahnLibrary;

import bef.rest.befrest.befrest.BefrestConnectionMode;
import bef.rest.befrest.befrest.BefrestMessage;

/**
 * Callbacks from the websocket layer. onBefrestMessage gets one message per call, while
 * BefrestActionCallBack.onBefrestMessage gets a list.
 */
public interface SocketCallBacks {
    /**
     * on socket open
     */
    void onOpen();

    /**
     * on socket close with a reason
     *
     * @param code   close code
     * @param reason close reason
     */
    void onClose(int code, String reason);

    /**
     * websocket connection refreshed
     */
    void onConnectionRefreshed();

    /**
     * this method is called when a Befrest message is received
     *
     * @param data received message
     */
    void onBefrestMessage(BefrestMessage data);

    /**
     * indicates that Befrest connection changed
     *
     * @param connectivityStatus information indicates about befrest connection status
     */
    void onChangeConnection(BefrestConnectionMode connectivityStatus, String message);

    /*
     * Sending server a ping to check websocket connection availability
     */
    void pingServer();
}
