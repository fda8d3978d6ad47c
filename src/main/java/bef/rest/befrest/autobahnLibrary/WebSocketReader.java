/*
 * Runs on its own thread. It first reads the HTTP answer to the upgrade and then reads frames
 * until a close frame, a stop request or an error. Each result is wrapped as a WebSocketMessage
 * and posted to the master Handler, so the master receives handshake, text, ping, pong, close and
 * failure events in arrival order. Fragmented text messages are joined across frames in a field
 * that only this thread touches.
 */
package bef.rest.befrest.autobahnLibrary;

import android.os.Handler;
import android.os.Message;

import bef.rest.befrest.utils.BefrestLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reads the server's handshake answer and then its frames (RFC 6455) from the socket, and hands
 * each to the master handler as msg.obj.
 */
public class WebSocketReader extends Thread {
    private static final String TAG = "WebSocketReader";
    private final Handler mMaster;
    private final Socket mSocket;
    private final WebSocketOptions mOptions;
    /**
     * Volatile because quit is called from another thread while run reads the flag between frames.
     */
    private volatile boolean mStopped;

    public WebSocketReader(Handler master, Socket socket, WebSocketOptions options, String threadName) {
        super(threadName);
        mMaster = master;
        mSocket = socket;
        mOptions = options;
    }

    public void quit() {
        mStopped = true;
    }

    private void notify(WebSocketMessage.Message message) {
        Message msg = mMaster.obtainMessage();
        msg.obj = message;
        mMaster.sendMessage(msg);
    }

    @Override
    public void run() {
        try {
            InputStream in = new BufferedInputStream(mSocket.getInputStream());
            // Frames are read only after a 101; a redirect or error status ends the thread after
            // one notification.
            if (readHandshake(in)) {
                while (!mStopped && readFrame(in)) {
                    // each frame is handed on as it is read
                }
            }
        } catch (WebSocketException e) {
            // Any malformed handshake or frame, raised by the checks below, reaches the master as
            // a ProtocolViolation.
            notify(new WebSocketMessage.ProtocolViolation(e));
        } catch (IOException e) {
            // A socket closed on this side, or a reader told to quit, is no lost connection.
            if (!mStopped && !mSocket.isClosed())
                notify(new WebSocketMessage.ConnectionLost());
        } catch (Exception e) {
            notify(new WebSocketMessage.Error(e));
        }
        BefrestLog.d(TAG, "reader ended");
    }

    /**
     * A 101 opens the connection; a 3xx with a location redirects, any other status is an error.
     *
     * @return whether frames follow
     */
    private boolean readHandshake(InputStream in) throws IOException, WebSocketException {
        // For "HTTP/1.1 101 Switching Protocols" the split gives three parts, so the code is 101
        // and the reason is "Switching Protocols"; the limit of 3 keeps spaces inside the reason.
        String statusLine = readLine(in);
        String[] status = statusLine.split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/"))
            throw new WebSocketException("bad handshake answer: " + statusLine);
        int code;
        try {
            code = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            throw new WebSocketException("bad handshake status: " + statusLine);
        }
        String location = null;
        // Headers run up to the first empty line; the name comparison ignores case, and if there
        // are several Location headers the last one wins.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Location"))
                location = line.substring(colon + 1).trim();
        }
        if (code == 101) {
            notify(new WebSocketMessage.ServerHandshake(true));
            return true;
        }
        if (code >= 300 && code < 400)
            notify(new WebSocketMessage.Redirect(location));
        else
            notify(new WebSocketMessage.ServerError(code, status.length > 2 ? status[2] : ""));
        return false;
    }

    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Lines end at LF, and CR bytes are dropped anywhere in the line; a stream that ends
        // mid-line throws EOFException, which run reports as ConnectionLost.
        while ((b = in.read()) != '\n') {
            if (b == -1)
                throw new EOFException();
            if (b != '\r')
                line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private byte[] readFully(InputStream in, long length) throws IOException, WebSocketException {
        // The size check comes before the allocation, so a huge declared length is refused without
        // allocating it, and the cast to int below only sees values up to the limit of 128 KiB.
        if (length > mOptions.getMaxFramePayloadSize())
            throw new WebSocketException("frame payload too large: " + length);
        byte[] data = new byte[(int) length];
        int read = 0;
        while (read < data.length) {
            int n = in.read(data, read, data.length - read);
            if (n == -1)
                throw new EOFException();
            read += n;
        }
        return data;
    }

    /**
     * Null between messages; non-null while a text message is being built from fragments.
     */
    private ByteArrayOutputStream fragments;

    /**
     * @return whether more frames follow
     */
    private boolean readFrame(InputStream in) throws IOException, WebSocketException {
        byte[] head = readFully(in, 2);
        boolean fin = (head[0] & 0x80) != 0;
        int opcode = head[0] & 0x0F;
        // The three reserved bits must be 0, since no extension is negotiated.
        if ((head[0] & 0x70) != 0)
            throw new WebSocketException("reserved bits set");
        // Frames from a server must not be masked, so the mask bit is refused here.
        if ((head[1] & 0x80) != 0)
            throw new WebSocketException("masked server frame");
        // A 7-bit length of 126 means a 16-bit big-endian length follows, and 127 means a 64-bit
        // one; for example, 126 followed by 0x01 0x2C gives 300.
        long length = head[1] & 0x7F;
        if (length == 126) {
            byte[] ext = readFully(in, 2);
            length = ((ext[0] & 0xFF) << 8) | (ext[1] & 0xFF);
        } else if (length == 127) {
            byte[] ext = readFully(in, 8);
            length = 0;
            for (byte b : ext)
                length = (length << 8) | (b & 0xFF);
        }
        // Control frames (opcode 8 and above) must be final and carry at most 125 bytes.
        if (opcode >= 8 && (!fin || length > 125))
            throw new WebSocketException("bad control frame");
        byte[] payload = readFully(in, length);
        switch (opcode) {
            // A continuation frame extends the open text message.
            case 0:
                if (fragments == null)
                    throw new WebSocketException("continuation without a message");
                fragments.write(payload);
                break;
            // Opcode 2 (binary) is not handled and falls to the default branch, which throws.
            case 1:
                if (fragments != null)
                    throw new WebSocketException("message inside a message");
                fragments = new ByteArrayOutputStream();
                fragments.write(payload);
                break;
            case 8:
                // The close code is the first two bytes big-endian, so 0x03 0xE8 gives 1000; a
                // close frame with no body gives 1005.
                int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                String reason = payload.length > 2
                        ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : null;
                notify(new WebSocketMessage.Close(code, reason));
                // Returning false stops run from reading after a close frame.
                return false;
            case 9:
                notify(new WebSocketMessage.Ping(payload));
                // Ping and pong return early, so a control frame in the middle of a fragmented
                // message leaves the message being built untouched.
                return true;
            case 10:
                notify(new WebSocketMessage.Pong(payload));
                return true;
            default:
                throw new WebSocketException("unexpected opcode " + opcode);
        }
        // For example, a text frame "ab" without FIN followed by a continuation "c" with FIN
        // delivers one TextMessage "abc".
        if (fin) {
            notify(new WebSocketMessage.TextMessage(new String(fragments.toByteArray(), StandardCharsets.UTF_8)));
            fragments = null;
        }
        return true;
    }
}
