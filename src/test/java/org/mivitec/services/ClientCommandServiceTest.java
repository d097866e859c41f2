package org.mivitec.services;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

import org.mivitec.client.ClientCoreTestRoot;
import org.mivitec.client.Container;
import org.mivitec.client.ServiceContainer;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;

@Timeout(20)
class ClientCommandServiceTest {
    Map files = new ConcurrentHashMap();
    HttpServer server;
    ClientCoreTestRoot root;
    ServiceContainer cmd;
    CommandService service;
    String base;

    @BeforeEach
    void start() throws Exception {
        server = ClientCoreTestRoot.serve(files);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("/root.nml", "<service id=\"cmd\" code=\"org.mivitec.services.CommandService\">name=kid&location=" + base + "/kid.nml</service>");
        files.put("/kid.nml", "<container id=\"grandkid\"/><service id=\"s\" code=\"org.mivitec.client.ClientCoreNMLTest$EchoService\"/>");
        root = new ClientCoreTestRoot(URI.create(base + "/root.nml"));
        root.runHousekeeping();
        cmd = (ServiceContainer) root.getContainerAtPath("/cmd");
        // at start the service creates its child from its NML body; the next housekeeping pass loads it
        while (cmd.childCount() == 0) Thread.sleep(20);
        root.runHousekeeping();
        service = (CommandService) cmd.getService();
    }

    @AfterEach
    void stop() {
        root.disposeTree();
        server.stop(0);
    }

    private String get(String pathAndQuery) throws IOException {
        HTTPRequest req = new HTTPRequest(new HTTPRequestHeaders(),
                new ByteArrayInputStream(("GET " + pathAndQuery + " HTTP/1.1\r\nHost: h:1\r\n\r\n").getBytes("US-ASCII")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.handleConnection(InetAddress.getLoopbackAddress(), req, new HTTPResponse(out));
        return out.toString("US-ASCII");
    }

    @Test
    void listsContainersBelowIt() throws Exception {
        assertNotNull(root.getContainerAtPath("/cmd/kid/grandkid"));
        String page = get("/mivitec/alias/cmd");
        assertTrue(page.startsWith("HTTP/1.1 200"), page);
        assertTrue(page.contains("<h1>Mivitec Client alias</h1>"), page);
        assertTrue(page.contains("<td>/alias/cmd/kid/grandkid</td>"), page);
        assertTrue(page.contains("<a href='cmd?action=delete&clientPath=%2Fkid'>Delete</a>"), page);
        assertTrue(page.contains("<p>Ready</p>"), page);
    }

    @Test
    void listShowsAContainerNameAsText() throws Exception {
        get("/mivitec/alias/cmd?action=create&name=" + URLEncoder.encode("R&D <new>", "UTF-8") + "&location=" + base + "/kid.nml");
        String page = get("/mivitec/alias/cmd");
        assertTrue(page.contains("<td>/alias/cmd/R&amp;D &lt;new&gt;</td>"), page);
    }

    @Test
    void showsAContainersConsole() throws Exception {
        root.getContainerAtPath("/cmd/kid").log("<kid says hello>");
        String page = get("/mivitec/alias/cmd?action=console&clientPath=/kid");
        assertTrue(page.startsWith("HTTP/1.1 200"), page);
        assertTrue(page.contains("&lt;kid says hello&gt;"), page);
        assertTrue(get("/mivitec/alias/cmd?action=console&clientPath=/nope").contains("&lt;&lt; No client found at '/nope' &gt;&gt;"));
    }

    @Test
    void createsReloadsAndDeletesContainers() throws Exception {
        String reply = get("/mivitec/alias/cmd?action=create&name=k2&location=" + base + "/kid.nml");
        assertTrue(reply.contains("Location: http://h:1/mivitec/alias/cmd?message=Container+k2+created"), reply);
        Container k2 = root.getContainerAtPath("/cmd/k2");
        root.runHousekeeping();
        Container grandkid = k2.getContainerAtPath("/grandkid");
        assertNotNull(grandkid);

        assertTrue(get("/mivitec/alias/cmd?action=reload&clientPath=/k2").contains("message=OK"));
        root.runHousekeeping();
        assertTrue(grandkid.isDisposed());
        assertNotNull(k2.getContainerAtPath("/grandkid"));

        assertTrue(get("/mivitec/alias/cmd?action=delete&clientPath=/k2").contains("message=OK"));
        assertTrue(k2.isDisposed());
        assertNull(root.getContainerAtPath("/cmd/k2"));
        assertTrue(get("/mivitec/alias/cmd?action=delete&clientPath=/k2").contains("message=No+client+found"));
    }

    @Test
    void restartsAService() throws Exception {
        ServiceContainer s = (ServiceContainer) root.getContainerAtPath("/cmd/kid/s");
        while (s.getService() == null) Thread.sleep(20);
        Object first = s.getService();
        assertTrue(get("/mivitec/alias/cmd?action=restart&clientPath=/kid/s").contains("message=OK"));
        while (s.getService() == null) Thread.sleep(20);
        assertNotSame(first, s.getService());
    }

    @Test
    void mayRequestSystemExit() {
        assertTrue(service.requestSystemExit());
        assertEquals(1, root.exitRequests);
    }
}
