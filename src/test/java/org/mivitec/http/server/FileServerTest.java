package org.mivitec.http.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.mivitec.http.WebServerTest.body;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.security.Permission;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.http.HTTPResponseHeaders;
import org.mivitec.util.HTTPUploader;

@Timeout(30)
public class FileServerTest
{
	@TempDir File tmp;
	File web;
	Server server;
	int port;

	static final String TEXT = "0123456789ABCDEFGHIJ";
	static final String FUTURE = "Thu, 01 Jan 2099 00:00:00 GMT";

	@BeforeEach
	void tree() throws Exception
	{
		web = new File(tmp, "web");
		new File(web, "sub").mkdirs();
		Files.writeString(new File(web, "f.txt").toPath(), TEXT);
		Files.writeString(new File(web, "sub/a.txt").toPath(), "hello");
	}

	@AfterEach
	void stop()
	{
		if (server != null) server.close();
	}

	void serve(Server s) throws IOException
	{
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		server = s;
		server.setDefaultSocketTimeout(5000);
		server.listenOn(port);
	}

	// wired as Server.main does with -allowUpload [-allowDeletion] -useCache
	FileUploadHandler uploads(boolean allowDelete, int maxBytes) throws IOException
	{
		FileUploadHandler h = new FileUploadHandler(web, allowDelete, true);
		h.setMaxUploadSize(maxBytes);
		return h;
	}

	HttpURLConnection open(String method, String path, String... headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	int post(String path, byte[] data, boolean chunked) throws IOException
	{
		HttpURLConnection c = open("POST", path, "Content-Type", "application/octet-stream");
		c.setDoOutput(true);
		if (chunked)
			c.setChunkedStreamingMode(512);
		else
			c.setFixedLengthStreamingMode(data.length);
		try (OutputStream out = c.getOutputStream()) { out.write(data); }
		return c.getResponseCode();
	}

	// sends the raw request text and reads until the server closes the connection
	String raw(String request) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(5000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void servesListingAndFile() throws Exception
	{
		serve(new Server(new DirectoryHandler(web, false)));
		String list = body(open("GET", "/"));
		assertTrue(list.contains("f.txt\">") && list.contains("sub/\">"), list);
		assertTrue(body(open("GET", "/sub/")).contains("<a href=\"a.txt\">"));
		assertEquals(TEXT, body(open("GET", "/f.txt")));
		assertEquals(404, open("GET", "/missing.txt").getResponseCode());
	}

	@Test
	void byteRangeEndIsInclusiveAndMayBeOpen() throws Exception
	{
		File large = new File(tmp, "large.txt");
		Files.writeString(large.toPath(), TEXT);
		serve(new Server(new OrderedHTTPRequestFilter(new HTTPRequestFilter[] {
			new StaticURLFilter("/", new StaticDataHandler(TEXT.getBytes())),
			new StaticURLFilter("/large", new LargeFileHandler(large)),
			new DefaultHTTPRequestFilter(new DirectoryHandler(web, false)) })));

		HttpURLConnection c = open("GET", "/f.txt", "Range", "bytes=0-9");
		assertEquals(206, c.getResponseCode());
		assertEquals("0123456789", body(c));
		assertEquals("56789ABCDEFGHIJ", body(open("GET", "/f.txt", "Range", "bytes=5-")));
		assertEquals("0", body(open("GET", "/f.txt", "Range", "bytes=0-0")));
		assertEquals("234", body(open("GET", "/", "Range", "bytes=2-4")));
		assertEquals("234", body(open("GET", "/large", "Range", "bytes=2-4")));
	}

	@Test
	void headNotModifiedSinceKeepsTheConnection() throws Exception
	{
		serve(new Server(new DirectoryHandler(web, false)));
		String r = raw("HEAD /f.txt HTTP/1.1\r\nHost: x\r\nIf-Modified-Since: " + FUTURE + "\r\n\r\n"
				+ "GET /f.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
		assertTrue(r.startsWith("HTTP/1.1 304 "), r);
		assertEquals(r.indexOf("HTTP/1.1 304"), r.lastIndexOf("HTTP/1.1 304"), r);
		assertTrue(r.contains("HTTP/1.1 200 OK") && r.endsWith(TEXT), r);
	}

	@Test
	void uploadByHTTPUploaderIsServedBack() throws Exception
	{
		serve(new Server(uploads(false, 1048576)));
		File src = new File(tmp, "src");
		src.mkdir();
		byte[] bin = new byte[200000];
		new Random(5).nextBytes(bin);
		Files.write(new File(src, "two bin.dat").toPath(), bin);
		Files.writeString(new File(src, "one.txt").toPath(), "one");

		HTTPUploader.main(new String[] { src.getPath(), "http://127.0.0.1:" + port + "/up/" });

		assertArrayEquals(bin, Files.readAllBytes(new File(web, "up/two bin.dat").toPath()));
		assertEquals("one", body(open("GET", "/up/one.txt")));
		assertArrayEquals(bin, open("GET", "/up/two%20bin.dat").getInputStream().readAllBytes());
	}

	@Test
	void uploadPastTheMaximumIsRefused() throws Exception
	{
		serve(new Server(uploads(false, 1000)));
		assertEquals(HTTPResponseHeaders.HTTP_TOO_LARGE, post("/big.bin", new byte[5000], false));
		assertEquals(HTTPResponseHeaders.HTTP_TOO_LARGE, post("/chunked.bin", new byte[5000], true));
		assertFalse(new File(web, "big.bin").exists());
		assertFalse(new File(web, "chunked.bin").exists());
		assertEquals(Arrays.asList("f.txt", "sub"), Arrays.asList(web.list()).stream().sorted().toList());
		assertEquals(TEXT, body(open("GET", "/f.txt")));
	}

	@Test
	void replacingAFileNeedsDeletionAllowed() throws Exception
	{
		serve(new Server(uploads(false, 1000)));
		assertEquals(TEXT, body(open("GET", "/f.txt")));
		assertEquals(403, post("/f.txt", "new".getBytes(), false));
		assertEquals(TEXT, body(open("GET", "/f.txt")));
		assertEquals(403, post("/sub", "new".getBytes(), false));
		server.close();

		serve(new Server(uploads(true, 1000)));
		assertEquals(TEXT, body(open("GET", "/f.txt")));
		assertEquals(204, post("/f.txt", "new".getBytes(), false));
		assertEquals("new", body(open("GET", "/f.txt")));
	}

	@Test
	void uploadOutsideTheWebRootIsRefused() throws Exception
	{
		serve(new Server(uploads(true, 1000)));
		assertEquals(403, post("/%2e%2e/escape.txt", "x".getBytes(), false));
		assertFalse(new File(tmp, "escape.txt").exists());
	}

	@Test
	void failedAcceptLeavesOtherConnectionsOpen() throws Exception
	{
		final CountDownLatch failed = new CountDownLatch(1);
		serve(new Server(new DirectoryHandler(web, false)) {
			protected void errorOnSocketAccept(int port, boolean isSecure, Throwable t) {
				failed.countDown();
			}
		});
		String get = "GET /f.txt HTTP/1.1\r\nHost: x\r\n\r\n";
		try (Socket live = new Socket("127.0.0.1", port))
		{
			live.setSoTimeout(5000);
			live.getOutputStream().write(get.getBytes());
			assertTrue(readResponse(live.getInputStream()).endsWith(TEXT));

			// the next accept() throws
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission p) {}
				public void checkPermission(Permission p, Object context) {}
				public void checkAccept(String host, int p) { throw new SecurityException("refused"); }
			});
			try (Socket refused = new Socket("127.0.0.1", port))
			{
				assertTrue(failed.await(5, TimeUnit.SECONDS));
			}
			finally
			{
				System.setSecurityManager(null);
			}

			live.getOutputStream().write(get.getBytes());
			assertTrue(readResponse(live.getInputStream()).endsWith(TEXT));
		}
	}

	// one response with a Content-Length, leaving the connection open
	static String readResponse(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		while (!sb.toString().endsWith("\r\n\r\n"))
		{
			int b = in.read();
			if (b < 0) throw new IOException("closed after " + sb);
			sb.append((char) b);
		}
		int i = sb.indexOf("Content-Length: ") + 16;
		int len = Integer.parseInt(sb.substring(i, sb.indexOf("\r\n", i)));
		return sb + new String(in.readNBytes(len), StandardCharsets.ISO_8859_1);
	}

	@Test
	void classPathResourcesAreListed() throws Exception
	{
		String[] found = AbstractHTTPRequestHandler.listResources("org/mivitec/http/server/*.class");
		assertTrue(Arrays.asList(found).contains("org/mivitec/http/server/Server.class"), Arrays.toString(found));
	}

	@Test
	void socketIsClosedAfterTheLastResponse() throws Exception
	{
		final Socket[] accepted = new Socket[1];
		serve(new Server(new DirectoryHandler(web, false)) {
			protected void socketAccepted(Socket s) { accepted[0] = s; }
		});
		assertTrue(raw("GET /f.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").endsWith(TEXT));
		for (int i = 0; i < 50 && !accepted[0].isClosed(); i++)
			Thread.sleep(100);
		assertTrue(accepted[0].isClosed());
	}

	@Test
	void plusInAPathIsAPlus() throws Exception
	{
		Files.writeString(new File(web, "c++.txt").toPath(), "plus");
		serve(new Server(new DirectoryHandler(web, false)));
		String list = body(open("GET", "/"));
		assertTrue(list.contains("c++.txt\">") && list.contains("c++.txt</a>"), list);
		assertEquals("plus", body(open("GET", "/c++.txt")));
	}

	@Test
	void httpDatesAreInGMT() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", new DirectoryHandler(web, false).getHTTPDateFormat().format(new Date(0)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void dynamicPageFromAFile() throws Exception
	{
		File page = new File(tmp, "page.txt");
		Files.writeString(page.toPath(), "Hi ${name}, ${mood}");
		DynamicPageHandler h = new DynamicPageHandler(page);
		h.setExtractValuesFromQuery(true);
		h.setDefaultValueFor("name", "nobody");
		h.setDefaultValueFor("mood", "fine");
		serve(new Server(h));
		HttpURLConnection c = open("GET", "/?name=Bob");
		assertEquals("Hi Bob, fine", body(c));
		assertEquals("text/plain; charset=utf-8", c.getContentType());
		assertEquals("Hi nobody, fine", body(open("GET", "/")));
	}

	@Test
	void mergedJarKeepsTheOverridingEntries() throws Exception
	{
		byte[] merged = DynamicJarHandler.mergeJars(new Manifest(),
				jar("a.txt", "base", "b.txt", "base"), jar("a.txt", "over"));
		JarInputStream in = new JarInputStream(new ByteArrayInputStream(merged));
		Map found = new HashMap();
		for (JarEntry e; (e = in.getNextJarEntry()) != null; )
			found.put(e.getName(), new String(in.readAllBytes()));
		assertEquals("over", found.get("a.txt"));
		assertEquals("base", found.get("b.txt"));
	}

	// a jar of name, text pairs
	static byte[] jar(String... entries) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (JarOutputStream jos = new JarOutputStream(bos, new Manifest()))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				jos.putNextEntry(new JarEntry(entries[i]));
				jos.write(entries[i + 1].getBytes());
			}
		}
		return bos.toByteArray();
	}
}
