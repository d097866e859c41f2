package org.mivitec.store;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
public class StoreRepositoryTest
{
	@TempDir File dir;

	private static final String[] KEYS = { "a", "b", "c", "d" };
	/**
	 * Each write in fill is bracketed by a time just before it, the time itself and a time between
	 * writes, so each as-at query checks one boundary.
	 */
	private static final long[] TIMES = { 0, 999, 1000, 1499, 1500, 2000, 2500, 2999, 3000, 3499, 3500, 4000, 9999 };

	private static String s(KeyValue kv)
	{
		// An empty slot prints as "null", so a result array always shows every position and its
		// place in the string is checked.
		return kv == null ? "null" : kv.getKey() + "@" + kv.getTime() + "=" + kv.getValueReference();
	}

	private static String s(KeyValue[] kvs)
	{
		StringBuilder sb = new StringBuilder();
		for (KeyValue kv : kvs)
			sb.append(s(kv)).append(' ');
		return sb.toString();
	}

	// a, b, a, delete a, c (time raised to 3000), delete b, a again, two deletes that change nothing
	private static void fill(DataRepository r) throws Exception
	{
		assertEquals("a@1000=11", s(r.setValue(new KeyValue("a", 1000, 11))));
		assertEquals("b@1500=15", s(r.setValue(new KeyValue("b", 1500, 15))));
		assertEquals("a@2000=21", s(r.setValue(new KeyValue("a", 2000, 21))));
		assertEquals("a@3000=0", s(r.setValue(KeyValue.nullValue("a", 3000))));
		// Though written at 1200, c comes back at 3000, the time of the delete of a before it.
		assertEquals("c@3000=31", s(r.setValue(new KeyValue("c", 1200, 31))));
		assertEquals("b@3500=0", s(r.setValue(KeyValue.nullValue("b", 3500))));
		assertEquals("a@4000=41", s(r.setValue(new KeyValue("a", 4000, 41))));
		// Deleting b a second time and deleting d, which was never set, change nothing, so no
		// value is returned.
		assertNull(r.setValue(KeyValue.nullValue("b", 4500)));
		assertNull(r.setValue(KeyValue.nullValue("d", 5000)));
	}

	// every query answered the same way by both repositories
	private static List<String> answers(DataRepository r) throws Exception
	{
		List<String> out = new ArrayList<String>();
		KeyTimeBounds kb = r.getBounds(null);
		out.add(r.getTotalValuesCount() + " " + kb.smallestKey + " " + kb.largestKey + " " + kb.earliestTime + " " + kb.latestTime);
		for (String k : KEYS) {
			out.add("latest " + s(r.getLatestValue(k)) + " earliest " + s(r.getEarliestValue(k)));
			for (long t : TIMES)
				out.add(k + " asAt " + t + " " + s(r.getValue(k, t)));
			KeyValue earliest = r.getEarliestValue(k);
			// Each range starts at 0 and at the key's first time; a key with no history uses 0
			// twice.
			for (long t0 : new long[] { 0, earliest == null ? 0 : earliest.getTime() })
				for (long t1 : TIMES)
					for (int pos : new int[] { 0, 3 }) {
						// A range ending before it starts is not asked for.
						if (t1 < t0)
							continue;
						// Twelve slots leave room after position 3 for every record of one key,
						// plus the value in force at the start.
						KeyValue[] res = new KeyValue[12];
						int n = r.getValues(k, t0, t1, res, pos);
						out.add(k + " " + t0 + ".." + t1 + " at " + pos + ": " + n + " " + s(res));
					}
		}
		for (long t : TIMES) {
			KeyValue[] res = new KeyValue[KEYS.length];
			r.getValues(KEYS, t, res);
			out.add("all asAt " + t + " " + s(res));
		}
		for (String prefix : new String[] { null, "a" })
			for (long[] range : new long[][] { { 0, -1 }, { 1500, 3000 } }) {
				final List<String> found = new ArrayList<String>();
				r.searchKeys(prefix, range[0], range[1], new KeySearchHandler() {
					public boolean keyFound(KeyValue kv) {
						found.add(s(kv));
						return true;
					}
				});
				// Sorted, because the two repositories need not call the handler in the same
				// order.
				Collections.sort(found);
				out.add("search " + prefix + " " + range[0] + ".." + range[1] + " " + found);
			}
		return out;
	}

	@Test
	void memoryAndFileRepositoriesAgreeAndFileReopens() throws Exception
	{
		MemoryDataRepository mem = new MemoryDataRepository();
		File f = new File(dir, "repo.xdr");
		FileDataRepository file = new FileDataRepository(f);
		fill(mem);
		fill(file);
		List<String> expected = answers(mem);
		assertEquals(expected, answers(file));
		assertTrue(expected.contains("a asAt 2500 a@2000=21"), expected.toString());
		assertTrue(expected.contains("a asAt 3500 null"), expected.toString());
		// Seven writes changed something: a three times, its delete, b, b's delete and c. Key d
		// never appears, and the last two deletes at 4500 and 5000 leave the latest time at 4000.
		assertTrue(expected.get(0).equals("7 a c 1000 4000"), expected.get(0));
		file.close();

		// The file must give the same answers when read back from disk alone.
		FileDataRepository reopened = new FileDataRepository(f);
		try {
			assertEquals(expected, answers(reopened));
		} finally {
			reopened.close();
		}
	}

	@Test
	void fileValueAsAtADeletedLatestIsNull() throws Exception
	{
		FileDataRepository file = new FileDataRepository(new File(dir, "del.xdr"));
		try {
			fill(file);
			assertNull(file.getValue("b", 4000));
			assertNull(file.getLatestValue("b"));
			assertEquals("b@1500=15", s(file.getValue("b", 3499)));
			// b was deleted at 3500 and not set again, so nothing is in force from 4000 on.
			assertEquals(0, file.getValues("b", 4000, 9999, new KeyValue[4], 0));
		} finally {
			file.close();
		}
	}

	@Test
	void fileRangeHistoryHasNoDuplicateAndHonoursPosition() throws Exception
	{
		FileDataRepository file = new FileDataRepository(new File(dir, "range.xdr"));
		try {
			fill(file);
			KeyValue[] res = new KeyValue[6];
			assertEquals(2, file.getValues("a", 1000, 2000, res, 0));
			assertEquals("a@1000=11 a@2000=21 null null null null ", s(res));

			// the value in force at the start time comes first, wherever the results start
			res = new KeyValue[6];
			// a@1000 is earlier than 1500 but is the value in force then, so it is counted as
			// well.
			assertEquals(2, file.getValues("a", 1500, 2500, res, 0));
			assertEquals("a@1000=11 a@2000=21 null null null null ", s(res));
			res = new KeyValue[6];
			assertEquals(2, file.getValues("a", 1500, 2500, res, 2));
			assertEquals("null null a@1000=11 a@2000=21 null null ", s(res));

			res = new KeyValue[6];
			// c's only record, at 3000, is in force over the whole range and lands at position 4.
			assertEquals(1, file.getValues("c", 3500, 9999, res, 4));
			assertEquals("null null null null c@3000=31 null ", s(res));
		} finally {
			file.close();
		}
	}

	// a crash tears the first record of a new key; then that key, or a key with a shorter record, is set
	@Test
	void fileReopensAfterATornRecordOfANewKey() throws Exception
	{
		File f = new File(dir, "torn.xdr");
		FileDataRepository file = new FileDataRepository(f);
		file.setValue(new KeyValue("a", 1000, 11));
		file.close();
		for (int round = 0; round < 2; round++) {
			file = new FileDataRepository(f);
			long whole = f.length();
			file.setValue(new KeyValue("b/long/key/" + round, 2000, 21));
			file.close();
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			// The file is left 40 bytes longer than before the new key was written, so only the
			// start of that key's record remains.
			raf.setLength(whole + 40);
			raf.close();
			file = new FileDataRepository(f);
			assertNull(file.getLatestValue("b/long/key/" + round));
			// Round 0 sets the torn key again; round 1 sets a instead, so key 1 must still be
			// absent at the end.
			file.setValue(new KeyValue(round == 0 ? "b/long/key/0" : "a", 3000, 31));
			file.close();
		}
		file = new FileDataRepository(f);
		try {
			assertEquals("a@3000=31", s(file.getLatestValue("a")));
			assertEquals("b/long/key/0@3000=31", s(file.getLatestValue("b/long/key/0")));
			assertNull(file.getLatestValue("b/long/key/1"));
		} finally {
			file.close();
		}
	}

	@Test
	void memoryRangeEndIsInclusive() throws Exception
	{
		MemoryDataRepository mem = new MemoryDataRepository();
		fill(mem);
		KeyValue[] res = new KeyValue[4];
		// The range end counts: b written at 1500 is found for 0..1500.
		assertEquals(1, mem.getValues("b", 0, 1500, res, 0));
		assertEquals("b@1500=15", s(res[0]));
	}
}
