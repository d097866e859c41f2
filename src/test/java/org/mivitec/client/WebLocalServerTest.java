package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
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
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		LocalServer server = new LocalServer(port);
		try
		{
			// the working dir is served; http://mytest/ is redirected to it inside this JVM
			try (InputStream in = new URL("http://mytest/pom.xml").openStream())
			{
				assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("user.dir"), "pom.xml")), in.readAllBytes());
			}
			assertEquals(new URL("http://example.invalid/x"), server.redirectURL(new URL("http://example.invalid/x")));
		}
		finally
		{
			server.close();
		}
	}
}
