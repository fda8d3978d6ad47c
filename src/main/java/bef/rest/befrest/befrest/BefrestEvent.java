package bef.rest.befrest.befrest;

/**
 * enum indicates events received by websocket thread
 */
public enum BefrestEvent {

    /**
     * indicates establishing connection with server
     */
    CONNECT,

    /**
     * indicates closing the current socket connection
     */
    DISCONNECT,

    /**
     * indicates establish another connection and disconnect current connection immediately
     */
    REFRESH,

    /**
     * indicates closing the current socket connection
     */
    STOP,

    /**
     * indicates sending a ping to server
     */
    PING

}
