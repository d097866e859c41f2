package org.mivitec.client;

import java.awt.Frame;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

import javax.swing.JFrame;

import com.sun.net.httpserver.HttpServer;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;

/** A root container for tests: no Mivitec server, redirection is the identity, listening just waits. */
public class ClientCoreTestRoot extends Container {
    public volatile int exitRequests;

    public ClientCoreTestRoot(URI rootNML) { super(rootNML, Long.MAX_VALUE); }

    public String getClientID() { return "alias"; }
    public String getID() { return "alias"; }
    public String getAbsolutePath() { return getMivitecServerURI() + "/mivitec/alias"; }
    public String getRelativePath() { return "/alias"; }
    public URI getLocation() { return getContentSource(); }
    public URI getMivitecServerURI() { return URI.create("http://" + getContentSource().getAuthority()); }
    public int getUtilisationPercent() { return 100; }
    public URI createRedirectedURI(URI uri, boolean ignoreRepeatVisits) { return uri; }
    ClassLoader getClassLoader() { return getClass().getClassLoader(); }
    Frame createFrame(Container from, String name) { return null; }
    JFrame createJFrame(Container from, String name) { return null; }
    boolean requestSystemExit(Container from) { exitRequests++; return true; }
    boolean restartClient(Container from) { return true; }

    void acceptConnection(ServiceContainer source, int timeout) throws IOException {
        synchronized (this) {
            try { if (!isDisposed()) wait(timeout); } catch (InterruptedException e) { }
        }
    }

    boolean handleIncomingConnection(ServiceContainer source, InetAddress remote, HTTPRequest request, HTTPResponse response) {
        return false;
    }

    /** What RootContainer's thread does every second. */
    public void runHousekeeping() { housekeeping(); }

    public void disposeTree() { dispose(); }

    /** Serves the given path-to-text map on a free loopback port. */
    public static HttpServer serve(final Map files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String text = (String) files.get(exchange.getRequestURI().getPath());
            byte[] body = (text == null) ? new byte[0] : text.getBytes("UTF-8");
            exchange.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }
}
