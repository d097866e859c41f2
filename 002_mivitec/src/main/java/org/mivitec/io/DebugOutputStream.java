/*
 * Echoes each byte written to System.out in the same printable-or-bracketed-number format as
 * DebugInputStream, then forwards the write to the wrapped stream.
 */
package org.mivitec.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DebugOutputStream extends FilterOutputStream {
	public DebugOutputStream(OutputStream src) { super(src); }
		
	public void write(byte b[], int off, int len) throws IOException {
		for (int i=0; i < Math.min(b.length-off, len); i++) {
			char c = (char)b[off+i];
			if (c >= 9 && c <=13 || c >=32 && c <=126) System.out.print(c);
			else System.out.print("\n["+((int) c)+"]");
		}
		out.write(b, off, len);
	}	
	/**
	 * Goes through the three-argument write, so the bytes are printed once and forwarded once.
	 */
	public void write(byte b[]) throws IOException {
		this.write(b, 0, b.length);
	}
	public void write(int b) throws IOException {
		char c = (char) b;
		if (c >= 9 && c <=13 || c >=32 && c <=126) System.out.print(c);
		else System.out.print("\n["+((int) c)+"]");
		out.write(b);
	}
}
