package bef.rest.befrest.autobahnLibrary;

/**
 * Settings of the WebSocket client.
 */
public class WebSocketOptions {
    private int socketConnectTimeout = 6000;
    private boolean tcpNoDelay = true;
    /**
     * 131072 bytes. It is checked before a payload buffer is allocated.
     */
    private int maxFramePayloadSize = 128 * 1024;

    public int getSocketConnectTimeout() {
        return socketConnectTimeout;
    }

    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    /**
     * A frame with a longer payload is a protocol violation.
     */
    public int getMaxFramePayloadSize() {
        return maxFramePayloadSize;
    }
}
