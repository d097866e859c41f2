package org.mivitec.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class XNDETextMatcherTest
{
	@Test
	void scoresExactAboveNearMissAboveNone()
	{
		TextMatcher.TextMatch m = TextMatcher.createTextMatchFor(
				TextMatcher.stripPunctuationAndExtraSpaces("Shopping-notes: go buy APPLES, apples; and pears"));
		double exact = m.getMatchScore(new String[] {"apples", ""});
		// A prefix of the word scores less than the exact word, and a misspelling less than the
		// prefix.
		double part = m.getMatchScore(new String[] {"appl"});
		double near = m.getMatchScore(new String[] {"aples"});
		assertEquals(2.0, exact, 1e-9);          // two occurrences, case folded, "" ignored
		assertTrue(part > 0 && part < exact);
		assertTrue(near > 0 && near < part);
		assertEquals(0.0, m.getMatchScore(new String[] {"zebra"}));
		assertEquals(0.0, m.getMatchScore(new String[] {"go"}), "words of two letters are not indexed");
		// An empty text scores 0 for any terms.
		assertEquals(0.0, TextMatcher.createTextMatchFor("").getMatchScore(new String[] {"apples", ""}));
	}

	@Test
	void closestTermMatchIsLowerForCloserWords()
	{
		String[] terms = "Gren".split(" ");
		int green = TextMatcher.getClosestTermMatch(terms, "GREEN png".split(" "));
		int red = TextMatcher.getClosestTermMatch(terms, "red png".split(" "));
		// "Gren" is one letter from "GREEN", case ignored.
		assertEquals(1, green);
		assertTrue(red > green);
		// The empty term is ignored, and "blue" inside "darkblue" scores 0.
		assertEquals(0, TextMatcher.getClosestTermMatch(new String[] {"blue", ""}, new String[] {"darkblue", "png"}));
		// With no words to match, the score is 4, the length of "blue".
		assertEquals(4, TextMatcher.getClosestTermMatch(new String[] {"blue"}, new String[0]));
	}

	@Test
	void wordClassesAndPunctuation()
	{
		// Hyphens, commas, dots and the exclamation mark become single spaces, and the ends are
		// trimmed.
		assertEquals("a b 12 c", TextMatcher.stripPunctuationAndExtraSpaces("  a--b,  12.c! "));
		assertTrue(TextMatcher.isNumeric("2024"));
		assertFalse(TextMatcher.isNumeric("20a4"));
		assertFalse(TextMatcher.isNumeric(""));
		assertTrue(TextMatcher.mixedNumericAndAlpha("abc123"));
		assertFalse(TextMatcher.mixedNumericAndAlpha("abc"));
		assertTrue(TextMatcher.isCamelCase("getText"));
		assertFalse(TextMatcher.isCamelCase("GetText"));
		assertFalse(TextMatcher.isCamelCase("gettext"));
	}
}
