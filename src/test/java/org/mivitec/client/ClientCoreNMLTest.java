package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.util.ByteCharSequence;

@Timeout(20)
class ClientCoreNMLTest {
    static final Map files = new ConcurrentHashMap();
    static final BlockingQueue started = new LinkedBlockingQueue();
    static final BlockingQueue events = new LinkedBlockingQueue();
    static HttpServer server;
    static String base;
    ClientCoreTestRoot root;

    public static class EchoService extends AbstractService {
        public void init() {
            addEventListener(this);
            started.add(new Object[] { getContainer(), Thread.currentThread().getThreadGroup() });
        }
        public void handleEvent(String event) {
            events.add(new Object[] { event, Thread.currentThread().getThreadGroup() });
        }
    }

    public static class AllowingService extends EchoService {
        public boolean allowedToRequestSystemExit(Container from) { return true; }
    }

    /** Answers requests for /blocked itself; lets only its own container request an exit. */
    public static class FilterService extends EchoService {
        public boolean allowedToRequestSystemExit(Container from) { return from == getContainer(); }
        public boolean filterConnection(ServiceContainer source, InetAddress remote, HTTPRequest request, HTTPResponse response) throws IOException {
            if (!request.getRequestURL().startsWith("/blocked")) return false;
            response.getHeaders().configure(403, "Forbidden");
            response.sendResponseHeaders();
            return true;
        }
    }

    @BeforeAll
    static void startServer() throws IOException {
        server = ClientCoreTestRoot.serve(files);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() { server.stop(0); }

    @BeforeEach
    void clearQueues() {
        started.clear();
        events.clear();
    }

    @AfterEach
    void disposeRoot() {
        if (root != null) root.disposeTree();
    }

    private ClientCoreTestRoot load(String nml) {
        files.put("/root.nml", nml);
        root = new ClientCoreTestRoot(URI.create(base + "/root.nml"));
        root.runHousekeeping();
        return root;
    }

    private static String request(ServiceContainer target, String path) throws IOException {
        HTTPRequest req = new HTTPRequest(new HTTPRequestHeaders(),
                new ByteArrayInputStream(("GET " + path + " HTTP/1.1\r\nHost: h\r\n\r\n").getBytes("US-ASCII")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        target.handleIncomingConnection(InetAddress.getLoopbackAddress(), req, new HTTPResponse(out));
        return out.toString("US-ASCII");
    }

    @Test
    void nmlBuildsContainersAndServices() throws Exception {
        files.put("/child.nml", "<container id=\"x\" autorefresh=\"2 min\"/>");
        load("<service id=\"svc\" code=\"org.mivitec.client.ClientCoreNMLTest$EchoService.class\" default=\"true\">a=1</service>\n"
                + "<container id=\"c\" src=\"child.nml\" autorefresh=\"5s\"/>\n"
                + "<container id=\"inline\"><container id=\"deep\"/></container>");
        assertEquals(3, root.childCount());
        ServiceContainer svc = (ServiceContainer) root.getChildAt(0);
        assertTrue(svc.isDefaultService());
        assertEquals("a=1", svc.getNMLContent().toString());

        Container c = root.getContainerAtPath("/c");
        assertEquals(5000, c.getRefreshDelay());
        // a src-only child reports the NML it loaded, and builds from it
        assertEquals(files.get("/child.nml"), c.getNMLContent().toString());
        assertEquals(120000, c.getContainerAtPath("/x").getRefreshDelay());
        assertEquals("/alias/inline/deep", root.getContainerAtPath("/inline/deep").getRelativePath());
    }

    @Test
    void containersAtRelativePaths() {
        load("<container id=\"a\"><container id=\"b\"/></container>");
        Container a = root.getContainerAtPath("/a");
        assertSame(root, root.getContainerAtPath("/"));
        assertSame(root, root.getContainerAtPath(""));
        assertSame(a.getChildAt(0), root.getContainerAtPath("/a/b"));
        assertSame(a.getChildAt(0), a.getContainerAtPath("/b"));
        assertNull(root.getContainerAtPath("/b"));
        assertNull(root.getContainerAtPath("/a/b/c"));
    }

    @Test
    void envIsInheritedAndCopied() {
        load("<container id=\"c\"/>");
        Container c = root.getContainerAtPath("/c");
        root.setEnv("a", "1");
        c.setEnv("b", "TRUE");
        assertEquals("1", c.getEnv().get("a"));
        assertEquals("TRUE", c.getEnv().get("b"));
        assertNull(root.getEnv().get("b"));
        assertTrue(c.hasEnv("b"));
        assertFalse(c.hasEnv("a"));
    }

    @Test
    void serviceLoadedByClassNameAndStartedInItsGroup() throws Exception {
        load("<service id=\"svc\" code=\"org.mivitec.client.ClientCoreNMLTest$EchoService\"/>");
        ServiceContainer svc = (ServiceContainer) root.getContainerAtPath("/svc");
        Object[] start = (Object[]) started.poll(5, TimeUnit.SECONDS);
        assertSame(svc, start[0]);
        assertSame(svc.getThreadGroup(), start[1]);
        assertTrue(svc.getService() instanceof EchoService);
        assertNull(svc.getNMLContent());

        assertTrue(svc.queueEvent("ping"));
        Object[] event = (Object[]) events.poll(5, TimeUnit.SECONDS);
        assertEquals("ping", event[0]);
        assertSame(svc.getThreadGroup(), event[1]);
        svc.log("hello console");
        assertTrue(svc.getConsoleOutput().contains("hello console"));
    }

    @Test
    void reloadOnlyWhenDueThenRebuildsTheTree() {
        load("<container id=\"c\"/>");
        Container c = root.getContainerAtPath("/c");
        root.runHousekeeping();
        assertSame(c, root.getContainerAtPath("/c"));

        files.put("/root.nml", "<container id=\"d\"/>");
        root.refresh(false);
        root.runHousekeeping();
        assertTrue(c.isDisposed());
        assertNull(root.getContainerAtPath("/c"));
        assertNotNull(root.getContainerAtPath("/d"));
    }

    @Test
    void parsesTagsFromAnyCharSequence() {
        root = new ClientCoreTestRoot(URI.create(base + "/none.nml"));
        new NMLParser(root).parseXML(new ByteCharSequence("<container id=\"b\"/>".getBytes()));
        assertEquals(1, root.childCount());
    }

    @Test
    void byteCharSequenceReadsLatin1WholeAsByChar() throws Exception {
        CharSequence text = new ByteCharSequence("caf\u00e9 cr\u00e8me".getBytes("ISO-8859-1"));
        assertEquals("caf\u00e9 cr\u00e8me", text.toString());
        assertEquals(text.length(), text.toString().length());
    }

    @Test
    void servicesUpTheChainFilterAndGate() throws Exception {
        load("<service id=\"outer\" code=\"org.mivitec.client.ClientCoreNMLTest$FilterService\">"
                + "<service id=\"inner\" code=\"org.mivitec.client.ClientCoreNMLTest$AllowingService\"/></service>");
        ServiceContainer outer = (ServiceContainer) root.getContainerAtPath("/outer");
        ServiceContainer inner = (ServiceContainer) root.getContainerAtPath("/outer/inner");
        assertNotNull(started.poll(5, TimeUnit.SECONDS));
        assertNotNull(started.poll(5, TimeUnit.SECONDS));

        assertTrue(request(inner, "/blocked").startsWith("HTTP/1.1 403"));
        assertTrue(request(inner, "/other").startsWith("HTTP/1.1 404"));

        assertFalse(((AbstractService) inner.getService()).requestSystemExit());
        assertEquals(0, root.exitRequests);
        assertTrue(((AbstractService) outer.getService()).requestSystemExit());
        assertEquals(1, root.exitRequests);
    }
}
