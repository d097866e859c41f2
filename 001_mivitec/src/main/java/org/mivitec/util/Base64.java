package org.mivitec.util;

/** Standard Base64 (with padding), handed on to java.util.Base64.
  */
public class Base64
{
  public static String toBase64(byte[] data)
  {
    // Standard alphabet, '=' padding, no line breaks.
    return java.util.Base64.getEncoder().encodeToString(data);
  }
}
