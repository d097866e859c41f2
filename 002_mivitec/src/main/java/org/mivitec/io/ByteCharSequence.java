/*
 * Presents a slice of a byte array as a CharSequence, mapping each byte to the char with the same
 * unsigned value, so the bytes read as ISO-8859-1 text without being copied. Slices made by
 * subSequence share the same array, and toString builds its String once and then reuses it.
 */
package org.mivitec.io;

public class ByteCharSequence implements CharSequence {
	private byte raw[];
	private int offset, length;
	private String str;

	public ByteCharSequence(byte raw[]) { this(raw, 0, raw.length); }
	public ByteCharSequence(byte raw[], int offset, int length) {
		this.raw = raw;
		this.offset = offset;
		// Clamps the length to the bytes left after offset: a 10-byte array with offset 4 and
		// length 20 gives length 6.
		this.length = Math.min(raw.length-offset, length);
	}
    public char charAt(int index) {
    	if (index >= length || index < 0)
    		throw new ArrayIndexOutOfBoundsException();
    	index += offset;
    	return (char) (0xFF & raw[index]);
    }
    public int length() { return length; }
    public CharSequence subSequence(int start, int end) {
    	if (start < 0)	throw new IllegalStateException("Negative start index");
    	if (end < start) 	throw new IllegalStateException("End before start index");
    	int newLength = (end-start);
    	if (newLength < 0) throw new IllegalStateException("Invalid subsequence range");
     	if (start > this.length) 
    		throw new IllegalStateException("Subsequence start out of range");
    	if (start+newLength > this.length) 
    		throw new IllegalStateException("Subsequence end out of range");
    	    			
    	return new ByteCharSequence(raw, start+this.offset, newLength);
    }
    public String toString() {
    	if (str == null) str = new String(raw, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1);
    	return str;
    }
}
