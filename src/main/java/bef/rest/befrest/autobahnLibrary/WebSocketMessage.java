package bef.rest.befrest.autobahnLibrary;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * The messages that pass between the WebSocket reader and writer and their master handler.
 */
public class WebSocketMessage {

    /**
     * The default text is the simple class name, used in logs and in the writer's error text.
     */
    public static class Message {
        @NonNull
        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    /**
     * Tells the writer to end its looper.
     */
    public static class Quit extends Message {
    }

    /**
     * The HTTP upgrade request that opens the connection.
     */
    public static class ClientHandshake extends Message {
        /**
         * mPath must be set. A null mQuery adds no "?", and sub-protocols and headers are left out
         * when null.
         */
        public String mHost;
        public String mPath;
        public String mQuery;
        public String[] mSubProtocols;
        public Map<String, String> mHeaderList;

        /**
         * Sent verbatim as the Host header, so it carries the port when that is needed.
         */
        public ClientHandshake(String hostAndPort) {
            mHost = hostAndPort;
        }
    }

    /**
     * The server accepted the upgrade; false stands for a handshake that timed out.
     */
    public static class ServerHandshake extends Message {
        public boolean mSuccess;

        public ServerHandshake(boolean success) {
            mSuccess = success;
        }
    }

    /**
     * The server answered the upgrade with a 3xx and this location.
     */
    public static class Redirect extends Message {
        public String location;

        public Redirect(String location) {
            this.location = location;
        }

        @NonNull
        @Override
        public String toString() {
            return "Redirect to " + location;
        }
    }

    /**
     * The server answered the upgrade with another status.
     */
    public static class ServerError extends Message {
        public int mStatusCode;
        public String mStatusMessage;

        public ServerError(int statusCode, String statusMessage) {
            mStatusCode = statusCode;
            mStatusMessage = statusMessage;
        }

        @NonNull
        @Override
        public String toString() {
            return "ServerError " + mStatusCode + " " + mStatusMessage;
        }
    }

    /**
     * The socket failed while it was still open on this side and the reader was not told to quit.
     */
    public static class ConnectionLost extends Message {
    }

    public static class ProtocolViolation extends Message {
        /**
         * toString reads its message, so it must not be null.
         */
        public WebSocketException mException;

        public ProtocolViolation(WebSocketException e) {
            mException = e;
        }

        @NonNull
        @Override
        public String toString() {
            return "ProtocolViolation: " + mException.getMessage();
        }
    }

    /**
     * Any other exception that ended the reader.
     */
    public static class Error extends Message {
        public Exception mException;

        public Error(Exception e) {
            mException = e;
        }
    }

    public static class TextMessage extends Message {
        public String payload;

        public TextMessage(String payload) {
            this.payload = payload;
        }

        @NonNull
        @Override
        public String toString() {
            return "TextMessage: " + payload;
        }
    }

    public static class Ping extends Message {
        /**
         * Read pings carry at most 125 bytes; the writer sends a null payload as empty.
         */
        public byte[] mPayload;

        public Ping(byte[] payload) {
            mPayload = payload;
        }
    }

    public static class Pong extends Message {
        public byte[] mPayload;

        public Pong(byte[] payload) {
            mPayload = payload;
        }
    }

    /**
     * A close frame; a code of 0 is sent without code and reason.
     */
    public static class Close extends Message {
        /**
         * Read close frames with no code carry 1005. The writer sends a code only when it is above
         * 0, and a reason only alongside a code.
         */
        public int mCode;
        public String mReason;

        public Close() {
            // 1000 is the normal closure code.
            this(1000, null);
        }

        public Close(int code, String reason) {
            mCode = code;
            mReason = reason;
        }

        @NonNull
        @Override
        public String toString() {
            return "Close " + mCode + " " + mReason;
        }
    }
}
