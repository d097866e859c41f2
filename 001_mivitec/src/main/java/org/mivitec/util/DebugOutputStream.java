/*
 * Echoes each byte written through it to standard output, with unprintable codes shown as
 * bracketed decimal values on a new line, then passes the bytes on unchanged to the wrapped
 * stream.
 */
package org.mivitec.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DebugOutputStream extends FilterOutputStream {
  
  
  public DebugOutputStream(OutputStream out) {
    super(out);
  }
  
  public void write(byte[] data, int offset, int numBytes) throws IOException {
    
    for (int i = 0; i < Math.min(data.length - offset, numBytes); i++) {
      char ch = (char)data[offset+i];
      if (ch < 9 || (ch > 13 && ch < 32) || ch > 126) {
        System.out.print("\n[" + (int)ch + "]");
      } else System.out.print(ch);
    }
    // The whole range goes to the wrapped stream in one call, rather than byte by byte through
    // write(int) as the inherited filter method would do.
    out.write(data, offset, numBytes);
    
  }
  
  public void write(byte[] data) throws IOException {
    write(data, 0, data.length);
  }
  public void write(int ch) throws IOException {
      char c = (char)ch;
      if (c < 9 || (c > 13 && c < 32) || c > 126) {
        System.out.print("\n[" + (int)c + "]");
      } else System.out.print(c);
      out.write(ch);     
  }

}
