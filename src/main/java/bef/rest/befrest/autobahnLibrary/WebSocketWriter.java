/*
 * Handler that writes on its own looper thread. Callers post WebSocketMessages through forward,
 * and handleMessage encodes and writes them one at a time, in the order they were posted. It sends
 * the upgrade request as plain HTTP and sends every other message as one final frame with a fresh
 * random mask. A Quit message stops the looper instead of writing anything.
 */
package bef.rest.befrest.autobahnLibrary;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import bef.rest.befrest.utils.BefrestLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Writes the HTTP upgrade and masked client frames (RFC 6455) to the socket, on its own looper. A
 * write that fails reaches the master handler as ConnectionLost.
 */
public class WebSocketWriter extends Handler {
    private static final String TAG = "WebSocketWriter";
    private final Handler mMaster;
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Not final, because setSocket can swap the socket that later writes go to.
     */
    private Socket mSocket;

    public WebSocketWriter(Looper looper, Handler master, Socket socket, WebSocketOptions options) {
        super(looper);
        mMaster = master;
        mSocket = socket;
    }

    public void setSocket(Socket socket) {
        mSocket = socket;
    }

    /**
     * Posting rather than writing directly keeps every socket write on the writer's looper thread.
     */
    public void forward(WebSocketMessage.Message message) {
        Message msg = obtainMessage();
        msg.obj = message;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        WebSocketMessage.Message message = (WebSocketMessage.Message) msg.obj;
        // Quit ends the looper without writing; Looper.quit drops any messages still queued behind
        // it.
        if (message instanceof WebSocketMessage.Quit) {
            getLooper().quit();
            return;
        }
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(encode(message));
        } catch (IOException e) {
            BefrestLog.w(TAG, "write failed: " + e);
            // A socket closed on this side is no lost connection.
            if (mSocket.isClosed())
                return;
            Message lost = mMaster.obtainMessage();
            lost.obj = new WebSocketMessage.ConnectionLost();
            mMaster.sendMessage(lost);
        }
    }

    /**
     * A message type with no encoding throws here, and handleMessage reports it as ConnectionLost
     * unless the socket is closed.
     */
    private byte[] encode(WebSocketMessage.Message message) throws IOException {
        if (message instanceof WebSocketMessage.ClientHandshake)
            return handshake((WebSocketMessage.ClientHandshake) message);
        if (message instanceof WebSocketMessage.TextMessage)
            return frame(1, ((WebSocketMessage.TextMessage) message).payload.getBytes(StandardCharsets.UTF_8));
        if (message instanceof WebSocketMessage.Ping)
            return frame(9, ((WebSocketMessage.Ping) message).mPayload);
        if (message instanceof WebSocketMessage.Pong)
            return frame(10, ((WebSocketMessage.Pong) message).mPayload);
        if (message instanceof WebSocketMessage.Close) {
            WebSocketMessage.Close close = (WebSocketMessage.Close) message;
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            // A code of 0 gives an empty close payload; 1000 is written as 0x03 0xE8, followed by
            // the UTF-8 reason if there is one.
            if (close.mCode > 0) {
                payload.write(close.mCode >> 8);
                payload.write(close.mCode);
                if (close.mReason != null)
                    payload.write(close.mReason.getBytes(StandardCharsets.UTF_8));
            }
            return frame(8, payload.toByteArray());
        }
        throw new IOException("cannot write " + message);
    }

    private byte[] handshake(WebSocketMessage.ClientHandshake handshake) {
        // Each handshake gets a new random 16-byte key, which Base64 turns into a 24-character
        // value.
        byte[] key = new byte[16];
        mRandom.nextBytes(key);
        StringBuilder request = new StringBuilder()
                .append("GET ").append(handshake.mPath)
                .append(handshake.mQuery != null ? "?" + handshake.mQuery : "").append(" HTTP/1.1\r\n")
                .append("Host: ").append(handshake.mHost).append("\r\n")
                .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(Base64.encodeToString(key, Base64.NO_WRAP)).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n");
        if (handshake.mSubProtocols != null && handshake.mSubProtocols.length > 0)
            request.append("Sec-WebSocket-Protocol: ").append(TextUtils.join(", ", handshake.mSubProtocols)).append("\r\n");
        if (handshake.mHeaderList != null) {
            for (Map.Entry<String, String> header : handshake.mHeaderList.entrySet())
                request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // The empty line after the headers ends the request.
        return request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] frame(int opcode, byte[] payload) {
        if (payload == null)
            payload = new byte[0];
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The FIN bit is always set, so each message goes out as a single unfragmented frame.
        frame.write(0x80 | opcode);
        // The 0x80 mask bit marks every client frame as masked. A 100-byte payload gives the
        // length byte 0x80|100, a 300-byte payload gives 0x80|126 then 0x01 0x2C, and 65536 bytes
        // or more gives 0x80|127 then 8 length bytes.
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8)
                frame.write((int) ((long) payload.length >> shift));
        }
        // A new mask for each frame; byte i of the payload is XORed with mask[i % 4].
        byte[] mask = new byte[4];
        mRandom.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++)
            frame.write(payload[i] ^ mask[i % 4]);
        return frame.toByteArray();
    }
}
