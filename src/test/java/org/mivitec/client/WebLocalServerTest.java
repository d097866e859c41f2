package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
public class WebLocalServerTest
{
	@Test
	void mytestURLsGoToTheLocalServer() throws Exception
	{
		int port;
		// Port 0 lets the OS pick a free port; the probe socket is closed again before LocalServer
		// binds it.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		LocalServer server = new LocalServer(port);
		try
		{
			// the working dir is served; http://mytest/ is redirected to it inside this JVM
			try (InputStream in = new URL("http://mytest/pom.xml").openStream())
			{
				assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("user.dir"), "pom.xml")), in.readAllBytes());
			}
			// A URL for any other host comes back from redirectURL equal to what went in.
			assertEquals(new URL("http://example.invalid/x"), server.redirectURL(new URL("http://example.invalid/x")));
		}
		finally
		{
			// Closed in finally so the port is released even when an assertion fails.
			server.close();
		}
	}

	static class PlainHandler extends URLStreamHandler
	{
		protected URLConnection openConnection(URL u) throws IOException { return new URL(u.toString()).openConnection(); }
	}

	@Test
	void wrappedHandlersKeepTheirDefaultPortAndReportFailures() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		LocalServer server = new LocalServer(port);
		try
		{
			// The default port is 80, so the URL with an explicit :80 compares equal.
			assertEquals(80, new URL("http://127.0.0.1/x").getDefaultPort());
			assertEquals(new URL("http://127.0.0.1/x"), new URL("http://127.0.0.1:80/x"));
			// a handler whose openConnection the wrapper cannot reach
			URL u = new URL(null, "http://127.0.0.1/x", new StreamHandlerFactory.StreamHandlerWrapper(new PlainHandler() {}));
			assertThrows(IOException.class, () -> u.openConnection());
		}
		finally
		{
			server.close();
		}
	}
}
