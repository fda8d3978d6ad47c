package bef.rest.befrest.befrest;

import java.io.Serializable;

/**
 * enum indicates befrest's connection events
 */
public enum BefrestConnectionMode implements Serializable {
    /**
     * in case befrest successfully connected
     */
    CONNECTED,

    /**
     * in case befrest is disconnected
     */
    DISCONNECTED,

    /**
     * deprecated
     */
    @Deprecated
    RETRY,

    /**
     * befrest is trying to connect
     */
    CONNECTING
}
