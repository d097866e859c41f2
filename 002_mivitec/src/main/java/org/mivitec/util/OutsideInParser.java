/*
 * Scans XML-like text leniently, without building a tree, and reports what it finds through
 * overridable hooks. parseXML walks a range, skipping quoted strings and <!-- --> comments, and
 * finds the next tag name. It works out where that tag ends, either self-closed or at its matching
 * close tag with same-name nesting counted, and reports the text before it. processTagText then
 * reads the attributes and calls handleTag, whose default re-enters parseXML on the body with the
 * tag name appended, so path carries the chain of enclosing tag names.
 */
package org.mivitec.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class OutsideInParser {

	protected void parseError(String message, CharSequence text, int position) {
		parseError(message, text, position, null);
	}
	
	/**
	 * Always throws; the 1-based line of position, from getLineNumberFor, is appended to the
	 * message.
	 */
	protected void parseError(String message, CharSequence text, int position, Throwable ex) {
		throw new IllegalStateException(message + " at line " + getLineNumberFor(text, position), ex);
	}

	protected int getLineNumberFor(CharSequence text, int position) {
		int c = 1;
		for (int i = position; i>= 0; i--) {
			char chr = text.charAt(i);
			if (chr == '\n') {
				c++;
			}
		}
		return c;
	}
	
	/**
	 * Returns a new array one longer, so the caller's path stays unchanged and sibling tags each
	 * extend the same parent path.
	 */
	protected Object[] appendToPath(Object[] path, Object node) {
		Object[] result = new Object[path.length+1];
		System.arraycopy(path, 0, result, 0, path.length);
		result[path.length] = node;
		return result;
	}
	
	protected void handleTag(Object[] path, CharSequence tagName, Map attributes, CharSequence fulltext, int tagStartPosition, int tagEndPosition, int tagBodyStartPosition, int tagBodyEndPosition) {
		// Self-closed tags get equal body bounds and an empty body such as <a></a> gets none, so
		// neither recurses.
		if (tagBodyEndPosition > tagBodyStartPosition) {
			parseXML(appendToPath(path, tagName), fulltext, tagBodyStartPosition, tagBodyEndPosition);
		}
	}
	
	/**
	 * Default hooks do nothing; text outside tags at the root goes to handleNonXMLText, and text
	 * between tags at deeper levels goes to handleXMLBodyText.
	 */
	protected void handleNonXMLText(Object[] path, CharSequence fulltext, int textStartPosition, int textEndPosition) {
		
	}
	
	protected void handleXMLBodyText(Object[] path, CharSequence fulltext, int bodyStartPosition, int bodyEndPosition) {
		
	}
	
	
	// returns the offset after the closing quote, endOffset if unterminated, -1 if no quote starts here
	private int parseQuote(int startOffset, int endOffset, CharSequence text) {
		if (text.charAt(startOffset) != '"') {
			return -1;
		}
		// Counts the run of backslashes before each character; a quote closes the string only
		// after an even run, so in "a\"b" the escaped quote is passed over and the last one closes
		// it.
		int backSlashs = 0;
		for (int p = startOffset + 1; p < endOffset; p++) {
			if (text.charAt(p) == '\\') {
				backSlashs++;
			} else if (backSlashs%2 == 0 && text.charAt(p) == '"') {
				return p+1;
			} else {
				backSlashs = 0;
			}
		}
		return endOffset;
	}

	private int parseComment(int startOffset, int endOffset, CharSequence text) {
		// Seven characters is the shortest full comment, <!---->. Quoted text inside is jumped
		// over, and the result is the offset after -->, endOffset if it never closes, or -1 if no
		// comment starts here.
		if (endOffset < startOffset + 7) return -1;
		if (text.charAt(startOffset) != '<') return -1;
		if (text.charAt(startOffset+1) != '!') return -1;
		if (text.charAt(startOffset+2) != '-') return -1;
		if (text.charAt(startOffset+3) != '-') return -1;
		for (int i = startOffset + 4; i < endOffset - 3; i++) {
			int p;
			p = parseQuote(i, endOffset - 3, text);
			if (p > 0) {
				i = p;
			}
			if (text.charAt(i) != '-') continue;
			if (text.charAt(i+1) != '-') continue;
			if (text.charAt(i+2) != '>') continue;
			return i+3;
		}
		return endOffset;
	}
	
	/**
	 * Like nextWhitespace, returns -1 rather than endOffset when nothing is found in range.
	 */
	private int nextNonWhitespace(int startOffset, int endOffset, CharSequence text) {
		for (int i = startOffset; i < endOffset; i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private int nextWhitespace(int startOffset, int endOffset, CharSequence text) {
		for (int i = startOffset; i < endOffset; i++) {
			if (Character.isWhitespace(text.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private int scanForwards(CharSequence what, int startOffset, int endOffset, CharSequence text) {
		return scanForwards(what, startOffset, endOffset, text, false);
	}
	
	/**
	 * Returns the start of the first match in [startOffset, endOffset), stepping over quoted
	 * strings and, with ignoreComments, over comments. A quoted run or comment reaching the end of
	 * the range makes the search return -1, so a '>' inside quotes never counts.
	 */
	private int scanForwards(CharSequence what, int startOffset, int endOffset, CharSequence text, boolean ignoreComments) {
		if (what == null || what.length() == 0) return -1;
		int m = 1;
		char first = what.charAt(0);
		int i = startOffset;
		int last = endOffset - what.length();
		while (i <= last) {
			int p = parseQuote(i, endOffset, text);
			if (p == endOffset) {
				return -1;
			} else if (p > 0) {
				// p-1 because the i++ below lands i exactly on the offset after the quote.
				i = p-1;
			} else {
				if (ignoreComments) {
					p = parseComment(i, last, text);
					if (p == last) {
						return -1;
					}
				}
				if (p > 0) {
					i = p-1;
				} else if (text.charAt(i) == first) {
					m = 1;
					while (m < what.length() && text.charAt(i+m) == what.charAt(m)) {
						m++;
					}
					if (m == what.length()) {
						return i;
					}
				}
			}
			i++;
		}
		return -1;
	}
	
	private void processTagText(Object[] path, CharSequence tagName, CharSequence fulltext, int tagStartPosition, int tagEndPosition, boolean containsBody) {
		//we expect <Name
		int selfClosedTagEndOffset = scanForwards("/>", tagStartPosition, tagEndPosition, fulltext);
		int tagInfoEndOffset = scanForwards(">", tagStartPosition, tagEndPosition, fulltext);
		if (tagInfoEndOffset < 0) { // error
			return;
		}
		if (selfClosedTagEndOffset > 0 && selfClosedTagEndOffset < tagInfoEndOffset) {
			//<jaja />
			tagInfoEndOffset = selfClosedTagEndOffset;
		}
		// Attributes start just past "<" plus the tag name.
		int currptr = tagStartPosition + tagName.length() + 1;
		LinkedHashMap attributes = new LinkedHashMap();
		while (currptr < tagInfoEndOffset) {
			int validStartOffset = nextNonWhitespace(currptr, tagInfoEndOffset, fulltext);
			if (validStartOffset > 0) {
				int validEndOffset = nextWhitespace(validStartOffset, tagInfoEndOffset, fulltext);
				
				currptr = scanForwards("=", validStartOffset, tagInfoEndOffset, fulltext);
				
				// An attribute with no '=' before the tag end stops attribute parsing; attributes
				// already read are kept.
				if (currptr <= 0 || currptr >= tagInfoEndOffset) {
					// something has gone wrong
					break;
				}
				
				//fix Whitespaces
				if (validEndOffset < 0 || currptr < validEndOffset) {
					// The key ends at whichever comes first, whitespace or '=': in <a x = "1"> the
					// key is "x" and the value is "1".
					validEndOffset = currptr;
				}
				int valueStartOffset = nextNonWhitespace(currptr+1, tagInfoEndOffset, fulltext);
				
				if (valueStartOffset <= 0) {
					break;
				}
				
				int valueEndOffset = -1;
				Object value = null;
				CharSequence key = fulltext.subSequence(validStartOffset, validEndOffset);
				
				// Quoted values drop their quotes but keep any backslashes; unquoted ones run to
				// the next whitespace or to the end of the tag info.
				valueEndOffset = parseQuote(valueStartOffset, tagInfoEndOffset, fulltext);
				
				if (valueEndOffset < 0) {
					// not a quote
					valueEndOffset = nextWhitespace(valueStartOffset, tagInfoEndOffset, fulltext);
					if (valueEndOffset < 0 || valueEndOffset >= tagInfoEndOffset) {
						valueEndOffset = tagInfoEndOffset;
					}
					value = fulltext.subSequence(valueStartOffset, valueEndOffset);
				} else {
					// a quote
					value = fulltext.subSequence(valueStartOffset + 1, valueEndOffset - 1);
				}
				// A repeated key overwrites the earlier value but keeps its first position in the
				// LinkedHashMap order.
				attributes.put(key.toString(), value.toString());
				
				currptr = valueEndOffset;
			} else {
				currptr = tagInfoEndOffset;
			}
		}
		
		// Example: for <b>hi</b> at offset 0, tagInfoEndOffset is 2 and tagEndPosition is 9, so
		// the body runs from 3 to 9-1-3=5, the text "hi". With no closing tag found, the body runs
		// to tagEndPosition.
		int bodyOffsetStart = tagInfoEndOffset + 1;
		int bodyOffsetEnd = -1;
		if (tagInfoEndOffset == selfClosedTagEndOffset) {
			// lets parse this no more, our tag is self closed
			bodyOffsetStart = tagEndPosition;
			bodyOffsetEnd = tagEndPosition;
		} else {
			bodyOffsetEnd = tagEndPosition - tagName.length() - 3; // -3 for </>
			if (!containsBody) {
				bodyOffsetEnd = tagEndPosition;
			}
		}
		
		handleTag(path, tagName, attributes, fulltext, tagStartPosition, tagEndPosition, bodyOffsetStart, bodyOffsetEnd);
		
	}
	
	private CharSequence getNextTagName(int startOffset, int endOffset, CharSequence fulltext) {
		// A letter must follow '<', so closing tags and <! or <? forms yield null. The name ends
		// at the first whitespace, '>' or "/>", and null is also returned if no '>' follows.
		int p = scanForwards("<", startOffset, endOffset, fulltext, true);
		if (p < 0 || p+1 >= endOffset) {
			return null;
		}
		p++;
		char begin = fulltext.charAt(p);
		if (!Character.isLetter(begin)) {
			return null;
		}
		int e = scanForwards(">", p, endOffset, fulltext);
		int whitespace = nextWhitespace(p, endOffset, fulltext);
		if (whitespace > 0 && whitespace < e) {
			// we can stop on whitespaces too
			e = whitespace;
		}
		int selfCloseStart = scanForwards("/>", p, endOffset, fulltext);
		if (selfCloseStart > 0 && selfCloseStart < e) {
			// and on '/'
			e = selfCloseStart;
		}
		if (e < 0) return null; // cant find valid end token -> broken . In this  case, we stay shut
		if (p == e) return null; // empty string
		return fulltext.subSequence(p, e);
	}

	private int nextTagStart(CharSequence tagName, int searchStart, int searchEnd, CharSequence fulltext) {
		int p = 0;
		do {
			// The name must be followed by whitespace, '/' or '>', so a search for "a" skips
			// "<ab"; returns -1 when none is left in range.
			String searchFor = "<" + tagName;
			p = scanForwards(searchFor, searchStart, searchEnd, fulltext, true);
			if (p < 0) {
				return -1;
			}
			int afterTag = p + searchFor.length();
			if (afterTag >= searchEnd) {
				return -1;
			}
			char x = fulltext.charAt(afterTag);
			if (Character.isWhitespace(x)) return p;
			if (x == '/') return p;
			if (x == '>') return p;
			searchStart = p + searchFor.length() + 1;
		} while (true);
	}
	
	private int getEndOfSelfClosedTag(int startOffset, int endOffset, CharSequence fulltext) {
		// Self-closed only if "/>" comes before the first '>' from startOffset; the result is the
		// offset past "/>".
		int tagPos = scanForwards(">", startOffset, endOffset, fulltext);
		if (tagPos < 0) return -1;
		int p = scanForwards("/>", startOffset, endOffset, fulltext);
		if (p > 0 && p < tagPos) return p + 2;
		return -1;
	}
	
	/**
	 * Finds "</name>" by locating the bare name and checking the two characters before it and the
	 * one after; returns the offset past '>', or -1.
	 */
	private int getNearestTagEnd(CharSequence tagName, int searchStart, int searchEnd, CharSequence fulltext) {
		int p = 0;
		do {
			p = scanForwards(tagName, searchStart, searchEnd, fulltext, true);
			
			if (p >= 2) {
				if (p + tagName.length() >= searchEnd) {
					return -1;
				}
				char b1 = fulltext.charAt(p-2);
				char b2 = fulltext.charAt(p-1);
				int nameEnd = p+tagName.length();
				char end = fulltext.charAt(nameEnd);
				if (b1 == '<' && b2 == '/' && end == '>') {
					return nameEnd+1;
				}
				searchStart = p + tagName.length();
			} else {
				return -1;
			}
		} while (true);
	}
	
	protected void parseXML(Object[] path, CharSequence fulltext, int startOffset, int endOffset) {
		// The range is clamped to the buffer; initOffset marks the start of text not yet passed to
		// a text hook.
		int bufLen = Math.min(fulltext.length(), endOffset);
		int initOffset = Math.max(0, startOffset);
		int offset = initOffset;
		
		while (offset < bufLen) {
			int p;
			
			p = parseQuote(offset, bufLen, fulltext);
			if (p > 0) {
				offset = p;
				continue;
			}
			p = parseComment(offset, bufLen, fulltext);
			if (p > 0) {
				offset = p;
				continue;
			}

			CharSequence tagName = getNextTagName(offset, bufLen, fulltext);
			if (tagName == null) {
				// No tag name found from here: advance one character and try again.
				offset++;
				continue;
			}
			boolean containsBody = false;
			
			// Stays bufLen with containsBody false when no matching close tag is found, so the tag
			// then spans the rest of the range.
			int rawTagEnd = bufLen;
			int tagNameSp = nextTagStart(tagName, offset, bufLen, fulltext);
			int selfclosedEnd = getEndOfSelfClosedTag(tagNameSp, bufLen, fulltext);
			if (selfclosedEnd >= 0) {
				rawTagEnd = selfclosedEnd;
			} else {
				// Each candidate close tag is checked for a same-name opening before it; an
				// opening that is not self-closed claims that close, so the search moves on. For
				// <a><a></a></a> the first </a> ends at 10, but <a> opens at 3, so the match
				// becomes the second </a>, ending at 14.
				int lastSearch = tagNameSp + tagName.length() + 1;
				int lasttagOpenSearch = lastSearch;
				while (lastSearch < bufLen) {
					int lastEnd = getNearestTagEnd(tagName, lastSearch, bufLen, fulltext);
					if (lastEnd < 0) break;
					
					int tagOpenPos = nextTagStart(tagName, lasttagOpenSearch, bufLen, fulltext);
					if (tagOpenPos > 0 && tagOpenPos < lastEnd) {
						int innerSelfClosedEnd = getEndOfSelfClosedTag(tagOpenPos, bufLen, fulltext);
						if (innerSelfClosedEnd < 0) {
							lastSearch = lastEnd;
							lasttagOpenSearch = tagOpenPos + tagName.length();
							continue;
						}
						lasttagOpenSearch = innerSelfClosedEnd;
					} else {
						rawTagEnd = lastEnd;
						containsBody = true;
						break;
					}
				}
			}
			
			// Text between the previous tag end and this tag goes to exactly one hook, chosen by
			// depth.
			if (tagNameSp > initOffset) {
				if (path.length == 0) {
					//        |     ...    |    <tagname
					handleNonXMLText(path, fulltext, initOffset, tagNameSp);
				} else {
					handleXMLBodyText(path, fulltext, initOffset, tagNameSp);
				}
			}
			processTagText(path, tagName, fulltext, tagNameSp, rawTagEnd, containsBody);
			// Scanning resumes after the whole tag; its inside is reached only through handleTag's
			// recursion.
			offset = rawTagEnd;
			initOffset = rawTagEnd;
		}
		
		// Text after the last tag is reported the same way.
		if (initOffset < bufLen) {
			if (path.length == 0) {
				//        ...   </html>  |   <tagname      
				handleNonXMLText(path, fulltext, initOffset, bufLen);
			} else {
				handleXMLBodyText(path, fulltext, initOffset, bufLen);
			}
		}
		
	}
	
	public void parseXML(CharSequence buffer) {
		// The root call uses an empty path, which routes text outside tags to handleNonXMLText.
		parseXML(new Object[0], buffer, 0, buffer.length());
	}
	
	public void parseStream(InputStream inputStream) throws IOException {
		Reader b;
		// The whole stream is decoded as UTF-8 into memory one char at a time, and parsing starts
		// only at end of stream.
		StringBuffer contentConverted = new StringBuffer();
		b = new InputStreamReader(new BufferedInputStream(inputStream), "UTF-8");
		do {
			int c = b.read();
			if (c < 0) {
				parseXML(contentConverted);
				break;
			}
			contentConverted.append((char) c);
		} while (true);
	}
	
}
