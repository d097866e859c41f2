package org.mivitec.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
public class StoreKeyStoreTest
{
	@TempDir File dir;

	@Test
	void keysSurviveReopenAndLaterKeysAppend() throws Exception
	{
		File f = new File(dir, KeyStore.KEY_FILE);
		long before = System.currentTimeMillis();
		KeyStore.createKeyStore(f);
		KeyStore ks = new KeyStore(f);
		assertTrue(ks.created() >= before);
		// Keys with a slash, a space and a non-ASCII character.
		String[] keys = { "alpha", "beta", "gamma/long key", "caf\u00e9" };
		for (String k : keys)
			ks.putKey(k);
		long first = ks.getKeyCreationTime("alpha");
		assertTrue(first >= before);
		// Putting an existing key keeps its first creation time.
		ks.putKey("alpha");
		assertEquals(first, ks.getKeyCreationTime("alpha"));
		// An unknown key gives -1.
		assertEquals(-1L, ks.getKeyCreationTime("delta"));

		KeyStore re = new KeyStore(f);
		// Reopening the same file gives the same ID.
		assertEquals(ks.getID(), re.getID());
		for (String k : keys)
			assertTrue(re.getKeyCreationTime(k) >= first, k);
		// Added after reopening; a third instance must still see it along with the earlier keys.
		re.putKey("delta");

		KeyStore third = new KeyStore(f);
		for (String k : keys)
			assertTrue(third.getKeyCreationTime(k) >= before, k);
		assertTrue(third.getKeyCreationTime("delta") >= before);
	}
}
