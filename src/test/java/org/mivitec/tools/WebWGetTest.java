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
		// A name with a space checks that encoded links are turned back into the file name.
		Files.writeString(new File(site, "with space.txt").toPath(), "spaced");
		Files.writeString(new File(site, "sub/deeper/c.txt").toPath(), "sea");
		// Thirty files in sub give a long listing, every link of which must be fetched.
		for (int i = 0; i < 30; i++)
			Files.writeString(new File(site, "sub/f" + i + ".txt").toPath(), "file " + i);

		PathMappedHTTPRequestHandler top = new PathMappedHTTPRequestHandler();
		top.registerHandler("/files", new DirectoryHandler(site));
		HTTPServer server = serve(top);
		try
		{
			String base = "http://127.0.0.1:" + port + "/files/";
			File one = new File(dir, "one");
			// A single URL is saved under the out directory with its own file name.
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
			// Only the listing's own entries appear at the top of the mirror.
			assertArrayEquals(new String[] { "a.txt", "sub", "with space.txt" }, sorted(dl.list()));
		}
		finally
		{
			server.close();
		}
	}

	@Test
	void mirrorStaysBelowTheListingAndGivesUpOnMissingFiles() throws Exception
	{
		File site = new File(dir, "site");
		new File(site, "sub").mkdirs();
		Files.writeString(new File(site, "sub/b.txt").toPath(), "bee");
		PathMappedHTTPRequestHandler top = new PathMappedHTTPRequestHandler();
		// a listing with a parent directory link, as usual server listings have
		top.registerHandler("/files", new DirectoryHandler(site)
		{
			protected ByteArraySeekable getDirectoryHTMLListPage(String p, File d)
			{
				// The parent of the listed path, for example "/files/" for "/files/sub/", and "/"
				// for "/files/".
				String up = p.substring(0, p.lastIndexOf('/', p.length() - 2) + 1);
				StringBuilder sb = new StringBuilder("<a href=\"" + up + "\">Parent Directory</a>\n");
				for (String n : d.list())
					sb.append("<a href=\"" + n + (new File(d, n).isDirectory() ? "/" : "") + "\">" + n + "</a>\n");
				return new ByteArraySeekable(sb.toString().getBytes());
			}
		});
		HTTPServer server = serve(top);
		try
		{
			String base = "http://127.0.0.1:" + port + "/files/";
			File dl = new File(dir, "dl");
			WGet.main(new String[] { base, "-r", "-out", dl.getPath() });
			assertEquals("bee", Files.readString(new File(dl, "sub/b.txt").toPath()));
			// The parent link was not followed, so only sub was fetched.
			assertArrayEquals(new String[] { "sub" }, dl.list());
			assertArrayEquals(new String[] { "b.txt" }, new File(dl, "sub").list());

			// a missing file is tried once, not retried for hours
			long t = System.currentTimeMillis();
			WGet.main(new String[] { base + "missing.txt", "-out", dl.getPath() });
			// Fifteen seconds is far more than a single failed fetch takes.
			assertTrue(System.currentTimeMillis() - t < 15000);
		}
		finally
		{
			server.close();
		}
	}

	int port;

	/** serves top on a free loopback port, kept in port */
	HTTPServer serve(PathMappedHTTPRequestHandler top) throws Exception
	{
		// The probe socket is closed before the server listens on its port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		HTTPServer server = new HTTPServer(top);
		server.listenOn(port, InetAddress.getLoopbackAddress());
		return server;
	}

	static String[] sorted(String[] a)
	{
		java.util.Arrays.sort(a);
		return a;
	}
}
