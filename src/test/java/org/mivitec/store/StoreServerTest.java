package org.mivitec.store;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mivitec.client.NetworkStore;
import org.mivitec.util.MyIPAddress;

@Timeout(60)
public class StoreServerTest
{
	@TempDir static File dir;
	static DataStore store;
	static StorageServer server;
	static InetAddress host;
	static int port;

	// joined as StorageServer.main joins them, with the loopback setting on and a free port
	@BeforeAll
	static void start() throws Exception
	{
		// Set before MyIPAddress.getAddress is called; the assertion below checks that the address
		// it gives is a loopback one.
		System.setProperty("mivitec.loopback", "true");
		File f = new File(dir, "server.dat");
		FileDataStore.formatNewStore(f, 64L * 1024 * 1024, 65536);
		store = new FileDataStore(f);
		server = new StorageServer(store);
		host = MyIPAddress.getAddress();
		assertTrue(host.isLoopbackAddress(), host.toString());
		// Port 0 lets the system pick a free port; the probe socket is closed before the server
		// listens there.
		try (ServerSocket free = new ServerSocket(0, 1, host)) {
			port = free.getLocalPort();
		}
		server.listenOn(port, host);
	}

	@AfterAll
	static void stop() throws Exception
	{
		System.clearProperty("mivitec.loopback");
		server.close();
		store.close();
	}

	static class Client implements AutoCloseable
	{
		Socket s;
		DataInputStream in;
		DataOutputStream out;

		Client(boolean handshake) throws IOException
		{
			s = new Socket(host, port);
			// Ten seconds, so a server that stops answering fails the test instead of hanging it.
			s.setSoTimeout(10000);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			if (handshake) {
				// The server answers a good handshake by sending the same long and int back; a
				// different long drops the connection.
				out.writeLong(1981255596L);
				out.writeInt(6);
				out.flush();
				assertEquals(1981255596L, in.readLong());
				assertEquals(6, in.readInt());
			}
		}

		/**
		 * Command 12 is followed by the length and the bytes; the reply code 22 is followed by the
		 * data reference.
		 */
		long store(byte[] b) throws IOException
		{
			out.write(12);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
			assertEquals(22, in.read());
			return in.readLong();
		}

		/**
		 * The reply is left to the caller, as it is either 21 with the data or 1 with an error.
		 */
		void read(long ref, int bufLen) throws IOException
		{
			out.write(11);
			out.writeLong(ref);
			out.writeInt(bufLen);
			out.flush();
		}

		public void close() throws IOException
		{
			s.close();
		}
	}

	@Test
	void storeLengthReadAndClose() throws Exception
	{
		try (Client c = new Client(true)) {
			long ref = c.store("hello".getBytes());
			assertNotEquals(0, ref);
			// Storing the same bytes again gives the same reference.
			assertEquals(ref, c.store("hello".getBytes()));

			// Command 10 asks for the size of a reference; the reply code 20 is followed by the
			// length.
			c.out.write(10);
			c.out.writeLong(ref);
			c.out.flush();
			assertEquals(20, c.in.read());
			assertEquals(5, c.in.readInt());

			c.read(ref, 100);
			assertEquals(21, c.in.read());
			assertEquals(5, c.in.readInt());
			byte[] b = new byte[5];
			c.in.readFully(b);
			assertEquals("hello", new String(b));

			// Command 2 is answered with 2, then the server closes the connection.
			c.out.write(2);
			c.out.flush();
			assertEquals(2, c.in.read());
			assertEquals(-1, c.in.read());
		}
	}

	@Test
	void errorsAnswerOneAndKeepTheConnection() throws Exception
	{
		try (Client c = new Client(true)) {
			long ref = c.store(new byte[300]);
			// An error is answered with 1 and a message, and later requests on the same connection
			// still work.
			c.read(ref + 1000, 100);
			assertEquals(1, c.in.read());
			assertTrue(c.in.readUTF().contains("Unknown data reference"));

			// A 10-byte buffer cannot hold the 300 stored bytes.
			c.read(ref, 10);
			assertEquals(1, c.in.read());
			assertTrue(c.in.readUTF().contains("too small"));

			c.out.write(10);
			c.out.writeLong(ref + 1000);
			c.out.flush();
			assertEquals(20, c.in.read());
			// The size of an unknown reference is -1 with the normal reply code, not an error.
			assertEquals(-1, c.in.readInt());

			c.read(ref, 300);
			assertEquals(21, c.in.read());
			assertEquals(300, c.in.readInt());
		}
	}

	@Test
	void protocolViolationsDropTheConnection() throws Exception
	{
		try (Client c = new Client(false)) {
			c.out.writeLong(1234L);
			c.out.writeInt(6);
			c.out.flush();
			assertEquals(-1, c.in.read());
		}
		try (Client c = new Client(true)) {
			c.out.write(99);
			c.out.flush();
			assertEquals(-1, c.in.read());
		}
		try (Client c = new Client(true)) {
			c.out.write(12);
			// A length one over the limit closes the connection before any data is sent.
			c.out.writeInt(StorageServer.MAX_DATA_BLOCK_SIZE + 1);
			c.out.flush();
			assertEquals(-1, c.in.read());
		}
	}

	// StoreTest's path: threads sharing a NetworkStore wrapped in a DataStoreCache
	@Test
	void networkStoreThroughCacheFromThreads() throws Exception
	{
		final DataStoreCache ds = new DataStoreCache(new NetworkStore(host, port, 5000, 2), 256L * 1024 * 1024);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<Object>> results = new ArrayList<Future<Object>>();
			for (int t = 0; t < 4; t++) {
				final Random r = new Random(t);
				results.add(pool.submit(new Callable<Object>() {
					public Object call() throws Exception {
						for (int i = 0; i < 8; i++) {
							// Blocks just over 64 KiB, varying by up to 255 bytes; each thread has
							// its own seed, so every run stores the same data.
							byte[] b = new byte[64 * 1024 + r.nextInt(256)];
							r.nextBytes(b);
							long ref = ds.storeData(b, 0, b.length);
							assertNotEquals(0, ref);
							byte[] back = new byte[b.length];
							assertEquals(b.length, ds.readData(ref, back, 0));
							assertArrayEquals(b, back);
							// Equal bytes from a different array give the same reference.
							assertEquals(ref, ds.storeData(b.clone(), 0, b.length));
						}
						return null;
					}
				}));
			}
			for (Future<Object> f : results)
				f.get(40, TimeUnit.SECONDS);

			byte[] b = "0123456789".getBytes();
			long ref = ds.storeData(b, 0, b.length);
			byte[] part = new byte[4];
			// Four bytes from offset 3 of "0123456789" are "3456".
			assertEquals(4, ds.readFully(ref, 3, part, 0, 4));
			assertEquals("3456", new String(part));
			// Writing "ab" at offset 0 gives a new reference holding "ab23456789".
			long ref2 = ds.storePartialData(ref, 0, "ab".getBytes(), 0, 2);
			byte[] back = new byte[10];
			ds.readData(ref2, back, 0);
			assertEquals("ab23456789", new String(back));
			// An unknown reference has size -1, while reading it throws.
			assertEquals(-1, ds.getDataSize(ref2 + 1000));
			IOException e = assertThrows(IOException.class, () -> ds.readData(ref2 + 1000, new byte[10], 0));
			assertTrue(e.getMessage().contains("Unknown"), e.getMessage());
		} finally {
			pool.shutdownNow();
			ds.close();
		}
	}
}
