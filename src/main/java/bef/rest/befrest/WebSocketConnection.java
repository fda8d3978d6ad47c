/*
 * Opens a TCP or TLS socket to the host and port held in UrlConnection, starts a reader thread and
 * a writer HandlerThread on it, and sends the client handshake through the writer. The reader and
 * writer get the handler passed to the constructor, so socket events are posted back to it. A new
 * reader is created on every connect, while an existing writer and its thread are reused and given
 * the new socket. stop queues Close and Quit and waits for both threads. disconnectSocket closes
 * and clears the socket, so isConnected turns false and the next connect builds a fresh socket.
 */
package bef.rest.befrest;

import android.os.Handler;
import android.os.HandlerThread;

import bef.rest.befrest.autobahnLibrary.WebSocketMessage;
import bef.rest.befrest.autobahnLibrary.WebSocketOptions;
import bef.rest.befrest.autobahnLibrary.WebSocketReader;
import bef.rest.befrest.autobahnLibrary.WebSocketWriter;
import bef.rest.befrest.utils.BefrestException;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.UrlConnection;
import bef.rest.befrest.utils.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebSocketConnection {

    private static final String TAG = "WebSocketConnection";
    private Handler handler;
    private WebSocketWriter writer;
    private WebSocketReader reader;
    private HandlerThread writerThread;
    private UrlConnection urlConnection;
    private Socket socket;

    WebSocketConnection(Handler handler, UrlConnection urlConnection) {
        this.urlConnection = urlConnection;
        this.handler = handler;
    }

    /**
     * Returns false and does nothing if a socket is already open. With no internet connection it
     * throws NetworkException. Otherwise it lets any IOException from socket setup escape to the
     * caller, or returns true once the handshake has been queued.
     */
    public boolean connect() throws Throwable {

        if (isConnected()) {
            BefrestLog.w(TAG, "Befrest connection already established");
            return false;
        } else if (!Util.isConnectedToInternet(
                Befrest.getInstance().getContext().getApplicationContext())) {
            throw new BefrestException.NetworkException();
        } else {
            createSocket();
            createReaderWriterThread(socket);
            // The handshake host is built as host, a colon, then the port. For example, host "a.b"
            // with port 443 gives "a.b:443".
            WebSocketMessage.ClientHandshake clientHandshake
                    = new WebSocketMessage.ClientHandshake(
                    urlConnection.getHost() + ':' + urlConnection.getPort());
            clientHandshake.mPath = urlConnection.getPath();
            clientHandshake.mQuery = urlConnection.getQuery();
            clientHandshake.mSubProtocols = urlConnection.getSubProtocol();
            clientHandshake.mHeaderList = urlConnection.getHeaders();
            sendMessage(clientHandshake);

            return true;
        }
    }

    private void createSocket() throws IOException {
        String host = urlConnection.getHost();
        int port = urlConnection.getPort();

        BefrestLog.e(TAG, "connecting socket " + "to " + host + " : " + port);

        WebSocketOptions webSocketOptions = urlConnection.getOptions();

        if ("wss".equals(urlConnection.getScheme())) {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket secSoc = (SSLSocket) factory.createSocket();
            secSoc.setUseClientMode(true);
            secSoc.setKeepAlive(true);
            // Only the wss branch applies the connect timeout from the options. The plain Socket
            // constructor connects without it.
            secSoc.connect(
                    new InetSocketAddress(host, port),
                    webSocketOptions.getSocketConnectTimeout()
            );
            secSoc.setTcpNoDelay(webSocketOptions.getTcpNoDelay());
            secSoc.startHandshake();
            // An SSLSocket does not check the hostname itself, so the session is verified with the
            // default verifier after the handshake. On a mismatch the socket is closed and an
            // SSLPeerUnverifiedException, which is an IOException, is thrown.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, secSoc.getSession())) {
                secSoc.close();
                throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
            }
            secSoc.addHandshakeCompletedListener(handshakeCompletedEvent -> {});
            socket = secSoc;
        } else {
            socket = new Socket(host, port);

            //Set socket send buffer size.
            socket.setSendBufferSize(0x200000);
        }
    }

    /**
     * The HandlerThread is started even when socket is null. In that case writer stays null, and
     * sendMessage drops every message.
     */
    private void createWriter() throws Throwable {
        writerThread = new HandlerThread("WriterThread");
        writerThread.start();

        if (socket != null) {
            writer = new WebSocketWriter(
                    writerThread.getLooper(),
                    handler,
                    socket,
                    urlConnection.getOptions()
            );
        } else {
            BefrestLog.d(TAG, "socket is null and Writer Thread cant create");
        }

    }

    private void createReader() throws Throwable {
        if (socket != null) {
            reader = new WebSocketReader(
                    handler,
                    socket,
                    urlConnection.getOptions(),
                    "ReaderThread"
            );
            reader.start();
        }else {
            BefrestLog.d(TAG, "Socket is null and Reader Thread cant create");
        }
    }

    /**
     * The reader is always created fresh. The writer is built only the first time, and after that
     * it is pointed at the new socket.
     */
    private void createReaderWriterThread(Socket socket) throws Throwable {
        createReader();

        if (writer == null || writerThread == null) {
            createWriter();
        } else {
            writer.setSocket(socket);
        }
    }

    /**
     * With no writer, the message is dropped without any error.
     */
    void sendMessage(WebSocketMessage.Message message) {
        if (writer != null) {
            writer.forward(message);
        }
    }

    void setUrlConnection(UrlConnection urlConnection) {
        this.urlConnection = urlConnection;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * detect socket is connected or disconnected
     *
     * @return if socket exist and connection is open return true otherwise false
     */
    private boolean isConnected() {
        // All three checks must hold: a socket exists, it has been connected, and it has not been
        // closed since.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    void stop() throws InterruptedException {
        // Close is queued before Quit so the writer handles the close frame before it is told to
        // stop.
        sendMessage(new WebSocketMessage.Close());
        sendMessage(new WebSocketMessage.Quit());

        // Each join waits at most 1,000 ms, so stop can block its caller for about two seconds.
        if (writerThread != null) {
            writerThread.join(1000);
        }

        if (reader != null) {
            reader.join(1000);
            reader.quit();
        }
    }

    /*
     * close socket of connection
     *
     */
    void disconnectSocket() {
        try {
            // The field is cleared after a successful close, which makes isConnected false and
            // forces connect to create a new socket.
            if (socket != null) {
                socket.close();
            }
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
