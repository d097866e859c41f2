/*
 * Decodes a stream by XORing every byte with one fixed mask, which undoes XOROutputStream with the
 * same mask because applying it twice restores the byte: 0x41 ^ 0x20 = 0x61, and 0x61 ^ 0x20 =
 * 0x41.
 */
package org.mivitec.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XORInputStream extends FilterInputStream {
	private int intMask;
	private byte byteMask;
	private byte buffer[];
	
	public XORInputStream(InputStream src, byte val) { 
		super(src); 
		this.byteMask = val;
		// Masked to 0..255 so the single-byte read stays non-negative and is never confused with
		// -1.
		intMask = (0xFF & val);
		buffer = new byte[1024];
	}
	
	public int read() throws IOException { 
		int s = super.read();
		if (s < 0) return s;
		return (s ^ intMask);	
	}
	
	public int read(byte b[]) throws IOException {
		return this.read(b, 0, b.length);
	}
	
	public int read(byte b[], int off, int len) throws IOException {
		int tot = 0;
		while (true) {
			int rem = Math.min(b.length-off, len);
			// once some data is read, return it rather than block for more
			if (rem <= 0 || (tot > 0 && in.available() <= 0)) return tot;
			int rd = Math.min(buffer.length, rem);
			rd = super.read(buffer, 0, rd);
			if (rd <= 0) return tot > 0 ? tot : rd;
			
			for (int i=0; i < rd; i++) b[off+i] = (byte) (buffer[i] ^ byteMask);
			off += rd;
			tot += rd;
			len -= rd;
		}
	}
}
