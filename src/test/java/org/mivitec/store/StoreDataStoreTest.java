package org.mivitec.store;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
public class StoreDataStoreTest
{
	@TempDir File dir;

	private static byte[] random(int len, long seed)
	{
		byte[] b = new byte[len];
		new Random(seed).nextBytes(b);
		return b;
	}

	private static byte[] read(DataStore ds, long ref) throws Exception
	{
		byte[] b = new byte[ds.getDataSize(ref)];
		assertEquals(b.length, ds.readData(ref, b, 0));
		return b;
	}

	private File newStore() throws Exception
	{
		File f = new File(dir, "store.dat");
		FileDataStore.formatNewStore(f, 16L * 1024 * 1024, 4096);
		return f;
	}

	@Test
	void fileStoreDedupsAndReopensAfterCleanClose() throws Exception
	{
		File f = newStore();
		byte[] a = random(10000, 1), b = random(300, 2);
		FileDataStore ds = new FileDataStore(f);
		long ra = ds.storeData(a, 0, a.length);
		long rb = ds.storeData(b, 0, b.length);
		assertNotEquals(0, ra);
		assertNotEquals(ra, rb);
		assertEquals(ra, ds.storeData(a.clone(), 0, a.length));
		assertEquals(-1, ds.getDataSize(12345));
		ds.close();

		ds = new FileDataStore(f);
		try {
			assertArrayEquals(a, read(ds, ra));
			assertArrayEquals(b, read(ds, rb));
			assertEquals(ra, ds.storeData(a, 0, a.length));
			byte[] c = random(5000, 3);
			long rc = ds.storeData(c, 0, c.length);
			assertTrue(rc != ra && rc != rb);
			assertArrayEquals(c, read(ds, rc));
			assertArrayEquals(a, read(ds, ra));
		} finally {
			ds.close();
		}
	}

	@Test
	void fileStoreRebuildsIndexAfterUncleanStop() throws Exception
	{
		File f = newStore();
		byte[] a = random(9000, 4), b = random(100, 5);
		FileDataStore ds = new FileDataStore(f);
		long ra = ds.storeData(a, 0, a.length);
		long rb = ds.storeData(b, 0, b.length);
		// a copy taken while the store is open is what an unclean stop leaves
		File copy = new File(dir, "crashed.dat");
		Files.copy(f.toPath(), copy.toPath());
		ds.close();

		FileDataStore re = new FileDataStore(copy);
		try {
			assertEquals(a.length, re.getDataSize(ra));
			assertArrayEquals(a, read(re, ra));
			assertArrayEquals(b, read(re, rb));
			assertEquals(rb, re.storeData(b, 0, b.length));
			byte[] c = random(4097, 6);
			long rc = re.storeData(c, 0, c.length);
			assertTrue(rc != ra && rc != rb);
			assertArrayEquals(c, read(re, rc));
		} finally {
			re.close();
		}
	}

	@Test
	void fileStoreStoresFromAnOffset() throws Exception
	{
		FileDataStore ds = new FileDataStore(newStore());
		try {
			byte[] buf = random(12000, 7);
			long ref = ds.storeData(buf, 1000, 10000);
			assertArrayEquals(Arrays.copyOfRange(buf, 1000, 11000), read(ds, ref));
		} finally {
			ds.close();
		}
	}

	@Test
	void memoryStoreNeverHandsOutTheNullRefAndClipsToTheBuffer() throws Exception
	{
		MemoryDataStore ms = new MemoryDataStore(1000000);
		byte[] buf = random(10, 8);
		long ref = ms.storeData(buf, 2, 100);
		assertNotEquals(0, ref);
		assertArrayEquals(Arrays.copyOfRange(buf, 2, 10), read(ms, ref));
		// the cache treats 0 as the null ref, so the first block must be readable through it
		DataStoreCache cache = new DataStoreCache(new MemoryDataStore(1000000), 1000000);
		long r = cache.storeData(buf, 0, buf.length);
		assertArrayEquals(buf, read(cache, r));
	}

	@Test
	void cacheClipsStoreLengthAndReadsAndWritesParts() throws Exception
	{
		DataStoreCache cache = new DataStoreCache(new FileDataStore(newStore()), 1000000);
		try {
			byte[] buf = random(6000, 9);
			long ref = cache.storeData(buf, 1000, 100000);
			assertArrayEquals(Arrays.copyOfRange(buf, 1000, 6000), read(cache, ref));

			byte[] part = new byte[10];
			assertEquals(10, cache.readFully(ref, 100, part, 0, 10));
			assertArrayEquals(Arrays.copyOfRange(buf, 1100, 1110), part);
			assertEquals(5, cache.readFully(ref, 4995, part, 0, 10));

			byte[] patch = { 1, 2, 3 };
			long ref2 = cache.storePartialData(ref, 10, patch, 0, 3);
			assertNotEquals(ref, ref2);
			byte[] expect = Arrays.copyOfRange(buf, 1000, 6000);
			System.arraycopy(patch, 0, expect, 10, 3);
			assertArrayEquals(expect, read(cache, ref2));
			assertArrayEquals(Arrays.copyOfRange(buf, 1000, 6000), read(cache, ref));
			assertEquals(ref2, cache.storePartialData(ref2, 10, patch, 0, 3));
		} finally {
			cache.close();
		}
	}
}
