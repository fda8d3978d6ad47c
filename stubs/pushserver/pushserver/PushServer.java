/*
 * Stand-in for the push server, which can't be had here. On OkHttp's mockwebserver, which does
 * the HTTP, TLS and WebSocket work, it listens on 127.0.0.1 at a port it picks, with TLS unless
 * told otherwise. It upgrades a connection that carries the client data it was given (401 for a
 * wrong auth, 403 for a channel it is told to refuse, one 3xx to itself when told to), records
 * each text frame, ping and posted report, sends the pushes it is given and can drop the connection.
 */
package pushserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class PushServer implements Closeable {
    public static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("localhost")
            .build();

    private final String channelPath;
    private final String auth;
    private final List<Socket> accepted = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final MockWebServer server = new MockWebServer();
    private volatile WebSocket socket;
    private volatile boolean refuseChannel;
    private volatile boolean redirectOnce;
    private volatile byte[] icon;
    private volatile int connections;

    public PushServer(long aid, String chId, String auth, boolean tls) throws IOException {
        this.channelPath = "/subscribe/" + aid + "/" + chId + "?";
        this.auth = auth;
        if (tls) {
            HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build();
            server.useHttps(certificates.sslSocketFactory(), false);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override
                    public Socket accept() throws IOException {
                        Socket socket = super.accept();
                        accepted.add(socket);
                        return socket;
                    }
                };
            }

            @Override
            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /**
     * What a client needs to trust this server's certificate.
     */
    public static HandshakeCertificates clientCertificates() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(CERTIFICATE.certificate()).build();
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        if (path.equals("/icon") && icon != null)
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(icon));
        if (!auth.equals(request.getHeader("X-BF-AUTH")))
            return new MockResponse().setResponseCode(401).setStatus("HTTP/1.1 401 Unauthorized");
        if (path.startsWith("/reports/")) {
            reports.add(path + " " + request.getBody().readUtf8());
            return new MockResponse();
        }
        if (!path.contains(channelPath))
            return new MockResponse().setResponseCode(404);
        if (refuseChannel)
            return new MockResponse().setResponseCode(403).setStatus("HTTP/1.1 403 Forbidden");
        if (redirectOnce) {
            redirectOnce = false;
            return new MockResponse().setResponseCode(307).setHeader("Location", "/moved" + path);
        }
        connections++;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                frames.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                socket = null;
            }
        });
    }

    public int getPort() {
        return server.getPort();
    }

    public int getConnections() {
        return connections;
    }

    public void setRefuseChannel(boolean refuseChannel) {
        this.refuseChannel = refuseChannel;
    }

    public void redirectOnce() {
        redirectOnce = true;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    /**
     * The next text frame the library sent, or null after ten seconds.
     */
    public String nextFrame() throws InterruptedException {
        return frames.poll(10, TimeUnit.SECONDS);
    }

    /**
     * The next report the library posted, as its path and body, or null after ten seconds.
     */
    public String nextReport() throws InterruptedException {
        return reports.poll(10, TimeUnit.SECONDS);
    }

    /**
     * The pings received on the open connection.
     */
    public int pings() {
        WebSocket open = socket;
        return open == null ? 0 : ((RealWebSocket) open).receivedPingCount();
    }

    public boolean isOpen() {
        return socket != null;
    }

    public void push(String text) {
        socket.send(text);
    }

    /**
     * Drops every open connection at once, as a lost network would.
     */
    public void drop() throws IOException {
        socket = null;
        for (Socket open : accepted)
            open.close();
        accepted.clear();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
