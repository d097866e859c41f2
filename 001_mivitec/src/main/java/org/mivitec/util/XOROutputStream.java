/*
 * Applies a one-byte XOR mask to every byte before passing it to the wrapped stream.
 */
package org.mivitec.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** XOR an outputstream with a simple method */
public class XOROutputStream extends FilterOutputStream
{
  private int intMask;
  private byte byteMask;
  private byte[] buffer;

  public XOROutputStream(OutputStream out, byte mask)
  {
    super(out);
    byteMask = mask;
    intMask = (0xff & byteMask);
    buffer = new byte[1024];
  }

  public void write(byte[] b, int offset, int length) throws IOException
  {
    int maxBytes, maxWrite;
    int x;

    // Masks through the 1024-byte buffer so the caller's array is not changed: 2500 bytes go out
    // as writes of 1024, 1024 and 452.
    while(true) {
      maxBytes = Math.min(b.length - offset, length);
      if (maxBytes <= 0)
        break;
      maxWrite = Math.min(buffer.length, maxBytes);
      for (x = 0; x < maxWrite; x++)
        buffer[x] = (byte)(b[offset + x] ^ byteMask);
      out.write(buffer, 0, maxWrite);
      offset += maxWrite;    
      length -= maxWrite;
    }
  }

  public void write(byte[] b) throws IOException
  {
    write(b, 0, b.length);
  }

  public void write(int i) throws IOException
  {
    // The underlying write keeps only the low eight bits.
    out.write(i ^ intMask); 
  }
 
  
}
