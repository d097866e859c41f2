/*
 * Encodes by XORing every written byte with one fixed mask, the inverse of XORInputStream with the
 * same mask.
 */
package org.mivitec.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XOROutputStream extends FilterOutputStream {
	private int intMask;
	private byte byteMask;
	private byte buffer[];
	
	public XOROutputStream(OutputStream src, byte val) { 
		super(src); 
		this.byteMask = val;
		intMask = (0xFF & val);
		buffer = new byte[1024];
	}
	
	public void write(byte b[], int off, int len) throws IOException {
		while (true) {
			int rem = Math.min(b.length-off, len);
			if (rem <= 0) return;
			int wr = Math.min(buffer.length, rem);
			
			// Encodes chunk by chunk into the private 1024-byte buffer, so the caller's array is
			// left unchanged.
			for (int i=0; i < wr; i++) buffer[i] = (byte) (b[off+i] ^ byteMask);
			out.write(buffer, 0, wr);
			off += wr;
			len -= wr;
		}
	}
	
	public void write(byte b[]) throws IOException {
		this.write(b, 0, b.length);
	}
	public void write(int b) throws IOException {
		// Only the low eight bits reach the stream, since OutputStream.write(int) ignores the
		// rest.
		b = (b ^ intMask);
		out.write(b);
	}
}
