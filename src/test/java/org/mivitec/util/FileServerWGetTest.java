package org.mivitec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.http.server.DirectoryHandler;
import org.mivitec.http.server.Server;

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
		Files.writeString(new File(web, "sub/a b.txt").toPath(), "bee");
		Files.write(new File(web, "sub/deeper/c.bin").toPath(), new byte[300000]);
		File out = new File(tmp, "out");
		out.mkdir();

		int port;
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		Server server = new Server(new DirectoryHandler(web, false));
		server.listenOn(port);
		try {
			// run as a user does: the mirror must end by itself
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), "org.mivitec.util.WGet",
					"http://127.0.0.1:" + port + "/", "-r", "-out", out.getPath())
				.redirectErrorStream(true).redirectOutput(new File(tmp, "wget.log")).start();
			boolean exited = p.waitFor(60, TimeUnit.SECONDS);
			if (!exited) p.destroyForcibly();
			assertTrue(exited, Files.readString(new File(tmp, "wget.log").toPath()));
			assertEquals(0, p.exitValue());
		} finally {
			server.close();
		}
		assertEquals("0123456789", Files.readString(new File(out, "f.txt").toPath()));
		assertEquals("bee", Files.readString(new File(out, "sub/a b.txt").toPath()));
		assertEquals(300000, new File(out, "sub/deeper/c.bin").length());
	}
}
