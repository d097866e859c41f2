/*
 * Passes reads through unchanged and echoes each byte returned to System.out. Tab through carriage
 * return and printable ASCII print as characters; any other byte prints on a new line as its
 * decimal value in brackets, such as "[200]".
 */
package org.mivitec.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DebugInputStream extends FilterInputStream {
	public DebugInputStream(InputStream src) { super(src); }
		
	public int read() throws IOException { 
		int ret = super.read();
		if (ret < 0) return ret;
		if (ret >= 9 && ret <=13 || ret >=32 && ret <=126) System.out.print((char) ret);
		else System.out.print("\n["+ret+"]");
		return ret;
	}	
	public int read(byte b[]) throws IOException {
		return this.read(b, 0, b.length);
	}
	public int read(byte b[], int off, int len) throws IOException {
		int ret = super.read(b, off, len);
		if (ret > 0) {
			StringBuffer s = new StringBuffer();
			for (int i=0; i < ret; i++) {
				int b0 = 0xFF & b[off+i];
				if (b0 >= 9 && b0 <=13 || b0 >=32 && b0 <=126) System.out.print((char) b0);
				else System.out.print("\n["+b0+"]");
			}
			System.out.print(s);
		}
		return ret;		
	}
	/**
	 * Skips by reading through the echoing read in chunks of up to 1024 bytes, so skipped bytes
	 * are printed too. At end of stream it returns only the count actually consumed.
	 */
	public long skip(long count) throws IOException {
		long ret = 0;
		byte buf[] = new byte[1024];
		while (ret < count) {
			int rd = read(buf, 0, (int)Math.min(count-ret, buf.length));
			if (rd <= 0) break;
			ret += rd;
		}			
		return ret;
	}
}
