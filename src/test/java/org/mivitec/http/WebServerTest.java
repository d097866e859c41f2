package org.mivitec.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.util.ResourceUtils;

@Timeout(30)
public class WebServerTest
{
	@TempDir File dir;
	HTTPServer server;
	int port;

	static final String TEXT = "hello file\n";

	@BeforeEach
	void tree() throws Exception
	{
		Files.writeString(new File(dir, "a.txt").toPath(), TEXT);
		new File(dir, "sub").mkdir();
		Files.writeString(new File(dir, "sub/b.txt").toPath(), "x");
	}

	@AfterEach
	void stop()
	{
		if (server != null) server.close();
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	void serve(HTTPRequestHandler top) throws IOException
	{
		port = freePort();
		server = new HTTPServer(top);
		server.listenOn(port, InetAddress.getLoopbackAddress());
	}

	PathMappedHTTPRequestHandler mapped() throws IOException
	{
		PathMappedHTTPRequestHandler top = new PathMappedHTTPRequestHandler();
		top.registerHandler("/files", new DirectoryHandler(dir));
		serve(top);
		return top;
	}

	HttpURLConnection open(String path, String method, String... headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	public static String body(HttpURLConnection c) throws IOException
	{
		try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream())
		{
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void directoryListingAndFile() throws Exception
	{
		mapped();
		HttpURLConnection c = open("/files/", "GET");
		assertEquals(200, c.getResponseCode());
		String listing = body(c);
		assertTrue(listing.contains("href=\"/files/a.txt\""), listing);
		assertTrue(listing.contains("href=\"/files/sub/\""), listing);

		c = open("/files/a.txt", "GET");
		assertEquals(200, c.getResponseCode());
		assertEquals(TEXT, body(c));
		c = open("/files/sub/b.txt", "GET");
		assertEquals("x", body(c));
	}

	@Test
	void headKeepsTheContentLength() throws Exception
	{
		PathMappedHTTPRequestHandler top = mapped();
		top.registerHandler("/static", new StaticDataHandler(TEXT));
		top.registerHandler("/large", new LargeFileHandler(new File(dir, "a.txt")));
		for (String path : new String[] { "/files/a.txt", "/static", "/large" })
		{
			HttpURLConnection c = open(path, "HEAD");
			assertEquals(200, c.getResponseCode(), path);
			assertEquals(TEXT.length(), c.getContentLengthLong(), path);
		}
	}

	@Test
	void rangeEndIsInclusiveAndMayBeOpen() throws Exception
	{
		PathMappedHTTPRequestHandler top = mapped();
		top.registerHandler("/static", new StaticDataHandler(TEXT));
		top.registerHandler("/large", new LargeFileHandler(new File(dir, "a.txt")));
		for (String path : new String[] { "/files/a.txt", "/static", "/large" })
		{
			HttpURLConnection c = open(path, "GET", "Range", "bytes=0-3");
			assertEquals(206, c.getResponseCode(), path);
			assertEquals("hell", body(c), path);

			c = open(path, "GET", "Range", "bytes=2-");
			assertEquals(206, c.getResponseCode(), path);
			assertEquals(TEXT.substring(2), body(c), path);
		}
		HttpURLConnection c = open("/files/a.txt", "GET", "Range", "bytes=0-0");
		assertEquals("h", body(c));
		c = open("/files/a.txt", "HEAD", "Range", "bytes=1-4");
		assertEquals(206, c.getResponseCode());
		assertEquals(4, c.getContentLengthLong());
	}

	@Test
	void suffixRangeIsNotServedFromTheStart() throws Exception
	{
		PathMappedHTTPRequestHandler top = mapped();
		top.registerHandler("/static", new StaticDataHandler(TEXT));
		top.registerHandler("/large", new LargeFileHandler(new File(dir, "a.txt")));
		for (String path : new String[] { "/files/a.txt", "/static", "/large" })
			assertEquals(TEXT, body(open(path, "GET", "Range", "bytes=-3")), path);
	}

	@Test
	void changedFileIsServedAfresh() throws Exception
	{
		mapped();
		assertEquals(TEXT, body(open("/files/a.txt", "GET")));
		Files.writeString(new File(dir, "a.txt").toPath(), "changed");
		assertEquals("changed", body(open("/files/a.txt", "GET")));
	}

	@Test
	void notModifiedSinceAndNotFound() throws Exception
	{
		mapped();
		HttpURLConnection c = open("/files/a.txt", "GET");
		c.setIfModifiedSince(System.currentTimeMillis() + 3600000L);
		assertEquals(304, c.getResponseCode());
		assertEquals(0, c.getContentLengthLong());

		c = open("/files/a.txt", "GET", "If-Modified-Since", "not a date");
		assertEquals(200, c.getResponseCode());

		assertEquals(404, open("/nothing", "GET").getResponseCode());
		assertEquals(404, open("/files/missing.txt", "GET").getResponseCode());
		assertEquals(404, open("/files/../a.txt", "GET").getResponseCode());
	}

	@Test
	void nothingRegisteredAnswers404() throws Exception
	{
		serve(new PathMappedHTTPRequestHandler());
		assertEquals(404, open("/", "GET").getResponseCode());
	}

	@Test
	void keepAliveServesRequestsInTurnAndClosesWhenAsked() throws Exception
	{
		mapped();
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write(("GET /files/a.txt HTTP/1.1\r\nHost: x\r\n\r\n"
				+ "GET /nothing HTTP/1.1\r\nHost: x\r\n\r\n"
				+ "GET /files/sub/b.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getBytes());
			out.flush();
			String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			int ok = all.indexOf("HTTP/1.1 200"), nf = all.indexOf("HTTP/1.1 404"), last = all.lastIndexOf("HTTP/1.1 200");
			assertTrue(ok >= 0 && ok < nf && nf < last, all);
			assertTrue(all.contains(TEXT) && all.endsWith("\r\n\r\nx"), all);
		}
	}

	@Test
	void libraryHandlers() throws Exception
	{
		PathMappedHTTPRequestHandler top = new PathMappedHTTPRequestHandler();
		top.registerHandler("/cp", new ClasspathResourceHandler("/cp/", "org/mivitec/http/"));
		top.registerHandler("/moved", FixedResponseHandler.createRedirectHandler("/files/"));
		top.registerHandler("/busy", FixedResponseHandler.createServiceUnavailable());
		top.registerHandler("/o", new OrderedHTTPRequestHandler(new HTTPRequestHandler[] {
			new StaticURLFilter("/exact", new StaticDataHandler("exact")),
			new StaticURLFilter("/pre", true, new StaticDataHandler("prefix")) }));
		serve(top);

		HttpURLConnection c = open("/cp/HTTPServer.class", "GET");
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(ResourceUtils.loadDataFromResource("org/mivitec/http/HTTPServer.class"), c.getInputStream().readAllBytes());

		c = open("/moved", "GET");
		assertEquals(303, c.getResponseCode());
		assertEquals("/files/", c.getHeaderField("Location"));
		assertTrue(body(c).contains("href=\"/files/\""));
		c = open("/busy", "GET");
		assertEquals(503, c.getResponseCode());
		assertEquals("60", c.getHeaderField("Retry-After"));

		assertEquals("exact", body(open("/o/exact", "GET")));
		assertEquals(404, open("/o/exact/more", "GET").getResponseCode());
		assertEquals("prefix", body(open("/o/pre/any/thing", "GET")));
	}

	@Test
	void dynamicJarOpens() throws Exception
	{
		PathMappedHTTPRequestHandler top = new PathMappedHTTPRequestHandler();
		top.registerHandler("/app.jar", new DynamicJarHandler("Mivitec", "6", "Mivitec Ltd", "Web", "6.1", "org/mivitec/http/*.class"));
		serve(top);

		HttpURLConnection c = open("/app.jar", "GET");
		assertEquals(200, c.getResponseCode());
		assertEquals("application/java-archive", c.getContentType());
		try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes())))
		{
			Manifest m = jar.getManifest();
			assertEquals("Mivitec", m.getMainAttributes().getValue("Specification-Title"));
			assertEquals("Mivitec Ltd", m.getMainAttributes().getValue("Specification-Vendor"));
			assertEquals("6.1", m.getMainAttributes().getValue("Implementation-Version"));
			boolean found = false;
			for (JarEntry e; (e = jar.getNextJarEntry()) != null;)
			{
				assertTrue(e.getName().startsWith("org/mivitec/http/") && e.getName().endsWith(".class"), e.getName());
				if (e.getName().equals("org/mivitec/http/HTTPServer.class"))
					found = jar.readAllBytes().length > 0;
			}
			assertTrue(found);
		}
	}
}
