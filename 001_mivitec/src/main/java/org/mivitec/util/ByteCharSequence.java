/*
 * Presents a slice of a byte array as a CharSequence by mapping each byte to the char with the
 * same unsigned value (Latin-1), so text can be scanned without decoding it first.
 */
package org.mivitec.util;

import java.nio.charset.StandardCharsets;

/**
 * Rather basic class - convert a byte array into a char sequence
 * simply as Latin-1 rather than Unicode.
 *
 */
public class ByteCharSequence implements CharSequence {
  private byte[] raw;
  private int offset;
  private int length;
  /** Cached string representation. */
  private String str;
  
  public ByteCharSequence(byte[] raw) {
    this(raw, 0, raw.length);
  }
  public ByteCharSequence(byte[] raw, int offset, int length) {
    this.raw = raw;
    this.offset = offset;
    // Length is clamped to the bytes left after offset; for example, a 10-byte array with offset 4
    // and length 20 gives length 6.
    this.length = Math.min(raw.length - offset, length);
  }
  public char charAt(int pos) {
    if (pos >= length || pos < 0) throw new ArrayIndexOutOfBoundsException();
    pos += offset;
    // Masking with 0xff turns a signed byte such as -23 into 233, its Latin-1 code point, instead
    // of a negative char.
    return (char)(0xff & raw[pos]);
  }
  public int length() {
    return length;
  }
  
  public CharSequence subSequence(int start, int end) {
    // Basic checks first...
    if (start < 0) throw new IllegalStateException("Negative start index");
    if (end < start) throw new IllegalStateException("End before start index");
    int newLength = end - start;
    if (newLength < 0) throw new IllegalStateException("Invalid subsequence range");
    if (start > length) throw new IllegalStateException("Subsequence start out of range");
    if (start + newLength > length) throw new IllegalStateException("Subsequence end out of range");
    // The new view reuses the same array, and start is shifted by this view's offset so callers
    // keep using indices relative to this sequence.
    return new ByteCharSequence(raw, start + offset, newLength);
  }
  public String toString() {
    if (str == null) {
      // Built on the first call and then cached; ISO_8859_1 decoding yields the same chars that
      // charAt returns.
      str = new String(raw, offset, length, StandardCharsets.ISO_8859_1);
    }
    return str;
  }
}
