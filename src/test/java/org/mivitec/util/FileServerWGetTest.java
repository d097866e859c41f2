package org.mivitec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.http.server.DefaultHTTPRequestFilter;
import org.mivitec.http.server.DirectoryHandler;
import org.mivitec.http.server.HTTPRequestFilter;
import org.mivitec.http.server.OrderedHTTPRequestFilter;
import org.mivitec.http.server.Server;
import org.mivitec.http.server.StaticDataHandler;
import org.mivitec.http.server.StaticURLFilter;

@Timeout(90)
public class FileServerWGetTest
{
	@TempDir File tmp;

	@Test
	void mirrorsATreeAndExits() throws Exception
	{
		File web = new File(tmp, "web");
		new File(web, "sub/deeper").mkdirs();
		Files.writeString(new File(web, "f.txt").toPath(), "0123456789");
		// A space and plus signs in names must survive the encoding of the listing's links.
		Files.writeString(new File(web, "sub/a b.txt").toPath(), "bee");
		Files.writeString(new File(web, "sub/c++.txt").toPath(), "plus");
		// A 300000-byte file checks that a larger binary arrives whole.
		Files.write(new File(web, "sub/deeper/c.bin").toPath(), new byte[300000]);
		File out = new File(tmp, "out");
		out.mkdir();

		int port;
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		Server server = new Server(new DirectoryHandler(web, false));
		server.listenOn(port);
		try {
			wget(port, "/", out);
		} finally {
			server.close();
		}
		assertEquals("0123456789", Files.readString(new File(out, "f.txt").toPath()));
		assertEquals("bee", Files.readString(new File(out, "sub/a b.txt").toPath()));
		assertEquals("plus", Files.readString(new File(out, "sub/c++.txt").toPath()));
		assertEquals(300000, new File(out, "sub/deeper/c.bin").length());
	}

	@Test
	void parentLinkOfAListingIsNotFollowed() throws Exception
	{
		File web = new File(tmp, "web");
		new File(web, "d").mkdirs();
		Files.writeString(new File(web, "d/x.txt").toPath(), "x");
		File out = new File(tmp, "out");
		out.mkdir();

		int port;
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		// a listing as Apache's, with its "Parent Directory" link
		String listing = "<a href=\"../\">Parent Directory</a> <a href=\"x.txt\">x.txt</a>";
		// Filters are tried in order: /d/ gets the fixed listing, everything else comes from the
		// directory.
		Server server = new Server(new OrderedHTTPRequestFilter(new HTTPRequestFilter[] {
			new StaticURLFilter("/d/", new StaticDataHandler(listing.getBytes())),
			new DefaultHTTPRequestFilter(new DirectoryHandler(web, false)) }));
		server.listenOn(port);
		try {
			wget(port, "/d/", out);
		} finally {
			server.close();
		}
		assertEquals("x", Files.readString(new File(out, "x.txt").toPath()));
		// Nothing was written outside out, so the parent link was not followed.
		assertFalse(new File(tmp, "x.txt").exists());
		assertArrayEquals(new String[] { "x.txt" }, out.list());
	}

	// runs WGet -r as a user does: the mirror must end by itself
	void wget(int port, String path, File out) throws Exception
	{
		// The same java binary and class path as the tests, so WGet runs in a process of its own
		// whose exit can be waited for.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "org.mivitec.util.WGet",
				"http://127.0.0.1:" + port + path, "-r", "-out", out.getPath())
			.redirectErrorStream(true).redirectOutput(new File(tmp, "wget.log")).start();
		// A mirror that has not ended after 60 seconds is killed, and its log is shown in the
		// failure.
		boolean exited = p.waitFor(60, TimeUnit.SECONDS);
		if (!exited) p.destroyForcibly();
		assertTrue(exited, Files.readString(new File(tmp, "wget.log").toPath()));
		// WGet must also end with exit code 0.
		assertEquals(0, p.exitValue());
	}
}
