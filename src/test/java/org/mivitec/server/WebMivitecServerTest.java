package org.mivitec.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
public class WebMivitecServerTest
{
	@TempDir File dir;

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	static HttpURLConnection open(int port, String path) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}

	static String get(int port, String path) throws IOException
	{
		try (InputStream in = open(port, path).getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void mainServesTheShippedTestNml() throws Exception
	{
		// a copy of the shipped test.nml and web root, as the server writes its logs to the working dir
		Files.copy(Path.of("002_mivitec/test.nml"), dir.toPath().resolve("test.nml"));
		try (Stream<Path> files = Files.walk(Path.of("002_mivitec/webroot")))
		{
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, dir.toPath().resolve(Path.of("002_mivitec").relativize(f).toString()));
		}
		int port = freePort();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), MivitecServer.class.getName(),
			"-port", "" + port, "-mivitecport", "" + freePort())
			.directory(dir).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			for (int i = 0; ; i++)
			{
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; }
				catch (IOException e) { if (i > 200 || !p.isAlive()) throw e; Thread.sleep(100); }
			}
			assertTrue(get(port, "/files/").contains("href=\"/files/a.txt\""));
			assertEquals("hello file\n", get(port, "/files/a.txt"));
			assertEquals("<HTML><b>Hello Bob x4</b></HTML>", get(port, "/hello?name=Bob"));
			assertEquals(404, open(port, "/nothing").getResponseCode());
		}
		finally
		{
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void jspVariablesScriptErrorsAndMissingDirectory() throws Exception
	{
		MivitecServer.ServerNMLParser parser = new MivitecServer.ServerNMLParser();
		parser.parseXML("<server><jsp url=\"/calc\" a=\"6\" b=\"1\">document.write(a * b); document.writeln(\"<i>\" + c + \"</i>\");</jsp>"
			+ "<jsp url=\"/bad\">document.write(nope);</jsp>"
			+ "<directory url=\"/gone\" src=\"no-such-dir\"/></server>");
		int port = freePort();
		MivitecServer server = new MivitecServer(parser.topHandler);
		server.listenOn(port, InetAddress.getLoopbackAddress());
		try
		{
			// query parameters override tag attributes; numbers become numbers
			assertEquals("<HTML>42<i>x y</i>\n</HTML>", get(port, "/calc?b=7&c=x+y"));
			// a percent sign without two hex digits drops only its own pair
			assertEquals("<HTML>42<i>x y</i>\n</HTML>", get(port, "/calc?b=7&c=x+y&d=50%"));
			String bad = get(port, "/bad");
			assertTrue(bad.contains("ReferenceError") && bad.contains("nope"), bad);
			assertTrue(get(port, "/gone/").contains("Directory no-such-dir not found"));
			assertEquals(404, open(port, "/other").getResponseCode());
		}
		finally
		{
			server.close();
		}
	}
}
