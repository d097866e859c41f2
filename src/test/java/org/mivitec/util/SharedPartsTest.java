package org.mivitec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SharedPartsTest
{
	@TempDir File dir;

	@Test
	void tripleDESRoundTripAndWrongKey() throws Exception
	{
		byte[] key = TripleDES.createRandomPassword();
		byte[] enc = new TripleDES(key).encrypt("this is a test".getBytes());
		// The encrypted length of 14 bytes must be what getEncryptedSizeFor predicts.
		assertEquals(TripleDES.getEncryptedSizeFor(14), enc.length);
		assertEquals("this is a test", new String(new TripleDES(key).decrypt(enc)));

		byte[] other = TripleDES.createPasswordFrom("another".getBytes());
		// A wrong key must throw, and the message must not contain the plain text.
		Exception e = assertThrows(Exception.class, () -> new TripleDES(other).decrypt(enc));
		assertFalse(e.getMessage() != null && e.getMessage().contains("this is a test"));
		assertThrows(Exception.class, () -> new TripleDES(new byte[8]));
	}

	@Test
	void tripleDESSelfTest() throws Exception
	{
		String out = capture(() -> TripleDES.main(new String[0]));
		// The self test prints the decrypted text last.
		assertTrue(out.trim().endsWith("this is a test"), out);
		assertTrue(out.startsWith("32   "), out);
	}

	@Test
	void bothParsersPrintTheTagTree() throws Exception
	{
		for (String out : bothParsers("<site title=\"t\"><page id=\"a\">Hello</page><br/></site>"))
		{
			assertTrue(out.contains("site"), out);
			assertTrue(out.contains("page"), out);
			assertTrue(out.contains("Hello"), out);
			// The tree is printed in document order: site, then page, then its text.
			assertTrue(out.indexOf("site") < out.indexOf("page") && out.indexOf("page") < out.indexOf("Hello"), out);
		}
	}

	@Test
	void bothParsersCloseAdjacentTagsOfOneName() throws Exception
	{
		for (String out : bothParsers("<root><div id=\"o\"><div id=\"i\">x</div></div><p>after</p></root>"))
			assertTrue(out.contains("\n    </div>\n  </div>\n  <p>"), out);
	}

	@Test
	void parserReadsUTF8Text() throws Exception
	{
		// The file is written as UTF-8 by writeString, and the parsers must read the two letters
		// back unchanged.
		for (String out : bothParsers("<p>Gr\u00fc\u00dfe</p>"))
			assertTrue(out.contains("Gr\u00fc\u00dfe"), out);
	}

	@Test
	void argProcessorAsServerAndWGetCallIt()
	{
		String[] args = { "-port", "8080", "-allowUpload", "-webroot", "www", "-timeout", "x", "-R" };
		// "-timeout x" is not a number, so the default 30 is returned; sslport is absent and also
		// gets its default.
		assertEquals(8080, ArgProcessor.extractIntArg(args, "port", 80));
		assertEquals(-1, ArgProcessor.extractIntArg(args, "sslport", -1));
		assertEquals(30, ArgProcessor.extractIntArg(args, "timeout", 30));
		assertTrue(ArgProcessor.checkForFlag(args, "allowUpload"));
		assertFalse(ArgProcessor.checkForFlag(args, "allowDeletion"));
		// "-R" is found when asking for "r", so flags match whatever their case.
		assertTrue(ArgProcessor.checkForFlag(args, "r"));
		assertEquals("www", ArgProcessor.scanArgs(args, "webroot", ""));
		// An absent argument returns the given default, even null.
		assertNull(ArgProcessor.scanArgs(args, "index", null));
	}

	/** The tag tree printed by 001's parser, then 002's. */
	String[] bothParsers(String xml) throws Exception
	{
		File f = new File(dir, "small.xml");
		Files.writeString(f.toPath(), xml);
		String[] args = { f.getPath() };
		return new String[] { capture(() -> org.mivitec.html.OutsideInParser.main(args)), capture(() -> XMLParserTest.main(args)) };
	}

	interface Main { void run() throws Exception; }

	static String capture(Main m) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in the buffer when it is read; System.out is
		// restored even if the run throws.
		System.setOut(new PrintStream(bout, true));
		try { m.run(); } finally { System.setOut(old); }
		return bout.toString();
	}
}
