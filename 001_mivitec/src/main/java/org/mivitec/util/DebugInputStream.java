/*
 * Wraps an input stream and echoes each byte it hands out to standard output. Printable ASCII and
 * codes 9 to 13 appear as text, and any other byte appears as its decimal value in brackets on a
 * new line.
 */
package org.mivitec.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DebugInputStream extends FilterInputStream {

  
  public DebugInputStream(InputStream in) {
    super(in);
  }
  
  public int read() throws IOException {
    int ch = super.read();
    if (ch >= 0) {
      // Codes 9 to 13 (tab through carriage return) and 32 to 126 print as characters; for
      // example, byte 7 prints as a line break followed by [7].
      if (ch < 9 || (ch > 13 && ch < 32) || ch > 126) {
        System.out.print("\n[" + ch + "]");
      } else System.out.print((char)ch);
    }
    return ch;
  }

  public int read(byte[] data) throws IOException {
    return read(data, 0, data.length);
  }
  
  public int read(byte[] data, int offset, int numBytes) throws IOException {
    int count = super.read(data, offset, numBytes);
    if (count > 0) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < count; i++) {
        int ch = 0xff & data[offset+i];
        if (ch < 9 || (ch > 13 && ch < 32) || ch > 126) {
          System.out.print("\n[" + ch + "]");
        } else System.out.print((char)ch);
      }
      System.out.print(buf);
    }
    return count;
  }

  
  public long skip(long numBytes) throws IOException {
    long result = 0;
    byte[] temp = new byte[1024];
    while (result < numBytes) {
      // Skipped bytes go through this class's read, so they are echoed too; the loop stops early
      // at end of stream.
      int count = read(temp, 0, (int)Math.min(numBytes - result, temp.length));
      if (count <= 0) break;
      result += count;
    }
    return result;
  }
}
