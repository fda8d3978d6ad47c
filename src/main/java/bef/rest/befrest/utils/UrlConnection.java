package bef.rest.befrest.utils;

import android.text.TextUtils;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.autobahnLibrary.WebSocketOptions;
import bef.rest.befrest.befrest.BefrestClientData;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * Where and how the push connection is made. The app gives the server's host and port; the
 * scheme follows the ssl config unless set, and path, query and headers carry the client data
 * until a redirect names another place.
 */
public class UrlConnection {
    private static final String[] SUB_PROTOCOLS = {"befrest"};
    /**
     * One options object is shared by every connection made.
     */
    private final WebSocketOptions options = new WebSocketOptions();
    private String scheme;
    private String host;
    private int port;
    private String path;
    private String query;

    private UrlConnection() {
    }

    public static UrlConnection getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final UrlConnection instance = new UrlConnection();
    }

    public String getScheme() {
        // Until a scheme is set, the ssl config is read on each call, so a config change takes
        // effect at the next connect.
        if (scheme != null)
            return scheme;
        return BefrestConfig.getInstance().isSSL() ? "wss" : "ws";
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPath() {
        if (path != null)
            return path;
        BefrestClientData clientData = BefrestClientData.getInstance();
        // With aid 7 and chId "shop", this gives "/subscribe/7/shop".
        return "/subscribe/" + clientData.getAid() + "/" + clientData.getChId();
    }

    public String getQuery() {
        // A redirect sets path and query together. Once path is set, the redirect's query is used,
        // and it is null if the redirect had none.
        if (path != null)
            return query;
        // Topics "news" and "sport" join as "topics=news-sport".
        return "sdk=" + Befrest.getInstance().getBuildNumber()
                + "&topics=" + TextUtils.join("-", Befrest.getInstance().getTopics());
    }

    public String[] getSubProtocol() {
        return SUB_PROTOCOLS;
    }

    public Map<String, String> getHeaders() {
        return Collections.singletonMap("X-BF-AUTH", BefrestClientData.getInstance().getAuth());
    }

    public WebSocketOptions getOptions() {
        return options;
    }

    /**
     * Switches to the redirect's location, read relative to the place it came from.
     */
    public void followRedirect(String location) {
        URI uri = URI.create(getScheme() + "://" + host + ":" + port + getPath()).resolve(location);
        scheme = uri.getScheme();
        host = uri.getHost();
        // A location with no port gets 443 for wss and 80 otherwise.
        port = uri.getPort() != -1 ? uri.getPort() : ("wss".equals(scheme) ? 443 : 80);
        path = uri.getRawPath();
        query = uri.getRawQuery();
    }
}
