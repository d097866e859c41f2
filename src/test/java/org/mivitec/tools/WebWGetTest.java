package org.mivitec.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.http.DirectoryHandler;
import org.mivitec.http.HTTPServer;
import org.mivitec.http.PathMappedHTTPRequestHandler;

@Timeout(60)
public class WebWGetTest
{
	@TempDir File dir;

	@Test
	void fetchesOneFileAndMirrorsADirectoryListing() throws Exception
	{
		File site = new File(dir, "site");
		new File(site, "sub/deeper").mkdirs();
		Files.writeString(new File(site, "a.txt").toPath(), "hello file\n");
		Files.writeString(new File(site, "sub/b.txt").toPath(), "bee");
		Files.writeString(new File(site, "with space.txt").toPath(), "spaced");
		Files.writeString(new File(site, "sub/deeper/c.txt").toPath(), "sea");
		for (int i = 0; i < 30; i++)
			Files.writeString(new File(site, "sub/f" + i + ".txt").toPath(), "file " + i);

		PathMappedHTTPRequestHandler top = new PathMappedHTTPRequestHandler();
		top.registerHandler("/files", new DirectoryHandler(site));
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		HTTPServer server = new HTTPServer(top);
		server.listenOn(port, InetAddress.getLoopbackAddress());
		try
		{
			String base = "http://127.0.0.1:" + port + "/files/";
			File one = new File(dir, "one");
			WGet.main(new String[] { base + "a.txt", "-out", one.getPath() });
			assertEquals("hello file\n", Files.readString(new File(one, "a.txt").toPath()));

			File dl = new File(dir, "dl");
			WGet.main(new String[] { base, "-r", "-out", dl.getPath() });
			assertEquals("hello file\n", Files.readString(new File(dl, "a.txt").toPath()));
			assertEquals("bee", Files.readString(new File(dl, "sub/b.txt").toPath()));
			assertEquals("sea", Files.readString(new File(dl, "sub/deeper/c.txt").toPath()));
			for (int i = 0; i < 30; i++)
				assertEquals("file " + i, Files.readString(new File(dl, "sub/f" + i + ".txt").toPath()));
			assertEquals("spaced", Files.readString(new File(dl, "with space.txt").toPath()));
			assertArrayEquals(new String[] { "a.txt", "sub", "with space.txt" }, sorted(dl.list()));
		}
		finally
		{
			server.close();
		}
	}

	static String[] sorted(String[] a)
	{
		java.util.Arrays.sort(a);
		return a;
	}
}
