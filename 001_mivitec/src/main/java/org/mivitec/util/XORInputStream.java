/*
 * Applies a one-byte XOR mask to everything read from the wrapped stream. Reading with the same
 * mask used by XOROutputStream gives back the original bytes, since (b ^ m) ^ m = b.
 */
package org.mivitec.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** XOR an inputstream with a simple method */
public class XORInputStream extends FilterInputStream
{
  private int intMask;
  private byte byteMask;
  private byte[] buffer;

  public XORInputStream(InputStream in, byte mask)
  {
    super(in);
    byteMask = mask;
    // Masked to 0..255 so single-byte reads stay non-negative: mask (byte)0x80 gives 128, not
    // -128.
    intMask = (0xff & byteMask);
    buffer = new byte[1024];
  }

  public int read() throws IOException
  {
    int i = super.read();
    if (i < 0)
      return i;
    return i ^ intMask;
  }

  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int offset, int length) throws IOException
  {
    int totalRead = 0;
    int maxBytes;
    int rd, x;
    
    // Makes at most one underlying read, capped by the 1024-byte buffer, so a 4096-byte request
    // returns at most 1024 bytes.
    while(totalRead == 0) { // return what one read gives, without waiting for more
      maxBytes = Math.min(b.length - offset, length);
      if (maxBytes <= 0)
        break;
      maxBytes = Math.min(buffer.length, maxBytes);
      rd = super.read(buffer, 0, maxBytes);
      if (rd <= 0) {
        if (totalRead > 0)
          return totalRead;
        return rd;
      }

      for (x = 0; x < rd; x++)
        b[offset + x] = (byte)(buffer[x] ^ byteMask);
      offset += rd;
      totalRead += rd;
      length -= rd;
    }
    return totalRead;
  }
}
