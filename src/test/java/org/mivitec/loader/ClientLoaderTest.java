package org.mivitec.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import org.mivitec.http.server.Server;
import org.mivitec.server.MivitecClientFilter;
import org.mivitec.server.MivitecServer;

@Timeout(30)
class ClientLoaderTest {
    @TempDir
    Path dir;

    /** Serves text from the given source, counting the requests. */
    interface Page { String text(int count); }

    private static HttpServer serve(final String path, final String contentType, final Page page, final AtomicInteger hits) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = page.text(hits.incrementAndGet()).getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    private static String read(HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    @Test
    void urlCacheReplaysACachedReply() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = serve("/x", "text/plain", n -> "cached body", hits);
        ResponseCache previous = ResponseCache.getDefault();
        try {
            ResponseCache.setDefault(new MivitecClientURLCache(dir.toFile()));
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
            assertEquals("cached body", read((HttpURLConnection) url.openConnection()));
            HttpURLConnection again = (HttpURLConnection) url.openConnection();
            assertEquals("cached body", read(again));
            assertEquals(1, hits.get());
            assertEquals(200, again.getResponseCode());
            assertEquals("text/plain", again.getContentType());
        } finally {
            ResponseCache.setDefault(previous);
            server.stop(0);
        }
    }

    @Test
    void servicesLoadedOnManyThreadsShareOneClass() throws Exception {
        URL classes = MivitecClientLoader.class.getProtectionDomain().getCodeSource().getLocation();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 20; round++) {
                MivitecLauncherClassLoader loader = new MivitecLauncherClassLoader(classes);
                CyclicBarrier start = new CyclicBarrier(8);
                List<Future<Class>> loads = new ArrayList<>();
                for (int i = 0; i < 8; i++)
                    loads.add(pool.submit(() -> { start.await(); return loader.loadClass("org.mivitec.services.CommandService"); }));
                for (Future<Class> f : loads)
                    assertSame(loads.get(0).get(), f.get());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void launcherReadsTheJNLPAndCommandLine() throws Exception {
        String jnlp = "<jnlp spec=\"1.0+\"><resources><j2se version=\"1.6+\" java-vm-args=\"-Xms64m -Xmx300m\"/><jar href=\"lib/mivitec.jar\"/></resources>"
                + "<application-desc main-class=\"x\"><argument>codebase</argument><argument>http%3A%2F%2F127.0.0.1%3A9%2Fapp%2F</argument>"
                + "<argument>root</argument><argument>Default.nml</argument><argument>utilisation</argument><argument>50</argument></application-desc></jnlp>";
        MivitecClientLauncher launcher = new MivitecClientLauncher(false, new URL("http://127.0.0.1:9/app/x.jnlp"),
                new String[] { "http://127.0.0.1:9/app/x.jnlp", "-root", "Other.nml" });
        MivitecClientLauncher.JNLPParser parser = launcher.new JNLPParser(jnlp);
        assertEquals("300m", parser.getMaxRequestedHeap());
        assertEquals("http://127.0.0.1:9/app/lib/mivitec.jar", parser.getMivitecJarURI().toString());
        Map params = parser.getParameters();
        assertEquals("Other.nml", params.get("root"));
        assertEquals("50", params.get("utilisation"));
        assertEquals("true", params.get("isConsoleClient"));
        assertEquals("false", params.get("isWebStart"));
    }

    @Test
    void changedJNLPReplacesTheRunningClient() throws Exception {
        // a stand-in client jar: counts the clients alive in system properties
        File src = dir.resolve("org/mivitec/client/MivitecClient.java").toFile();
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), "package org.mivitec.client;\n"
                + "public class MivitecClient {\n"
                + "  static synchronized void count(String k, int d) { System.setProperty(k, String.valueOf(Integer.getInteger(k, 0) + d)); }\n"
                + "  public MivitecClient(boolean s, java.net.URL j, java.net.URL c, java.util.Map p, String h) { synchronized (System.class) { count(\"h6.live\", 1); count(\"h6.built\", 1); } }\n"
                + "  public void reload() { synchronized (System.class) { count(\"h6.live\", -1); } }\n"
                + "  public boolean waitForReload(long t) { return false; }\n"
                + "}\n");
        File classes = dir.resolve("classes").toFile();
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));

        AtomicInteger hits = new AtomicInteger();
        HttpServer server = serve("/c.jnlp", "application/x-java-jnlp-file", n ->
                "<jnlp><resources><j2se max-heap-size=\"64m\"/><jar href=\"" + classes.toURI() + "\"/></resources><application-desc>"
                + "<argument>codebase</argument><argument>http://127.0.0.1/</argument><argument>version</argument><argument>" + n + "</argument>"
                + "</application-desc></jnlp>", hits);
        URL jnlp = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/c.jnlp");
        MivitecClientLauncher launcher = new MivitecClientLauncher(false, jnlp, new String[] { jnlp.toString() });
        Thread runner = new Thread(() -> launcher.run());
        runner.setDaemon(true);
        try {
            runner.start();
            while (Integer.getInteger("h6.built", 0) < 3) {
                runner.interrupt(); // cuts short the launcher's 10 s pause between JNLP checks
                Thread.sleep(20);
            }
            assertTrue(Integer.getInteger("h6.live", 0) <= 1, "clients alive: " + System.getProperty("h6.live"));
        } finally {
            launcher.shutdown();
            runner.join(5000);
            server.stop(0);
            System.clearProperty("h6.live");
            System.clearProperty("h6.built");
        }
    }

    @Test
    void loaderMainLogsInToTheRelayAndServesItsCommandService() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        File webRoot = dir.resolve("webroot").toFile();
        webRoot.mkdirs();
        Files.writeString(webRoot.toPath().resolve("Default.nml"), "<service id=\"cmd\" code=\"org.mivitec.services.CommandService\" default=\"true\"/>");
        // the client jar, as the README ships it in the relay's web root
        File jar = new File(webRoot, "mivitec.jar");
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C",
                new File(MivitecClientLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "."));
        Files.writeString(webRoot.toPath().resolve("c.jnlp"), "<jnlp><resources><jar href=\"mivitec.jar\"/></resources><application-desc>"
                + "<argument>codebase</argument><argument>http://127.0.0.1:" + port + "/</argument></application-desc></jnlp>");
        Server relay = MivitecServer.startMivitecRelay(port, webRoot, dir.resolve("fw.txt").toFile(), dir.toFile());
        File log = dir.resolve("client.log").toFile();
        Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", jar.getPath(),
                MivitecClientLoader.class.getName(), "http://127.0.0.1:" + port + "/c.jnlp")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        try {
            String alias = null;
            for (int i = 0; alias == null; i++) {
                assertTrue(i < 400, "no client online: " + Files.readString(log.toPath()));
                Thread.sleep(50);
                for (MivitecClientFilter.ClientHandler h : MivitecServer.getClientFilter().getClientList())
                    if (h.online()) alias = h.getClientInfo().getAlias();
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/mivitec/" + alias + "/cmd").openConnection();
            assertEquals(200, c.getResponseCode());
            assertTrue(read(c).contains("Default.nml"));
        } finally {
            client.destroyForcibly().waitFor();
            relay.close();
        }
    }
}
