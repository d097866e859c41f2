package org.mivitec.http;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.mivitec.util.Base64;

/**
 * Convenience class for handling reading and writing requests and response
 * headers.
 */
public class HTTPHeaders {
  public static final Charset ASCII = Charset.forName("US-ASCII");
  
  private static MessageDigest md5;

  /* HTTP specified Date formatter */
  private final static DateFormat HTTP_DATE_FORMAT
    = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
        DateFormatSymbols.getInstance(Locale.US));

  static {
    try { HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); }
    catch(Exception e) {}

    // If MD5 cannot be had, md5 stays null and createETag falls back.
    try { md5 = MessageDigest.getInstance("md5"); }
    catch(Exception e) {}
  }

  /** Cache the hostname */
  private static String cachedHostName = null;

  protected String mainLine;
  protected int headerCount;
  protected LineBuffer lineBuffer;
  protected String[] headerKeys;
  protected String[] headerValues;

  /**
   * Constructor.
   * @param numHeaders the number of headers that will be parsed or created.
   * @param maxHeaderLineLength max length of any single header line constructed
   * or parsed
   */
  public HTTPHeaders(int numHeaders, int maxHeaderLineLength) {
    lineBuffer = new LineBuffer(1024, maxHeaderLineLength);
    headerKeys = new String[numHeaders];
    headerValues = new String[numHeaders];
    clear();
  }

  /**
   * The defaults are 16 headers and 8192-byte lines.
   */
  public HTTPHeaders() { this(16, 8192); }

  /**
   * Prepare to read or write headers by resetting the main line
   * and the header count.
   */
  public void clear() {
    mainLine = null;
    headerCount = 0;
  }

  /** The request or response or media type main line */
  public String getMainLine() { return mainLine; }
  public void setMainLine(String mainLine) { this.mainLine = mainLine; }

  // Indexed access to the request or response headers

  public int getHeaderCount() { return headerCount; }
  public String getHeaderKeyAt(int i) {
    // Only the upper bound is checked here. A negative index fails on the array access itself.
    if(i >= headerCount) throw new ArrayIndexOutOfBoundsException();
    return headerKeys[i];
  }

  public String getHeaderValueAt(int i) {
    if(i >= headerCount) throw new ArrayIndexOutOfBoundsException();
    return headerValues[i];
  }

  public void setHeaderValueAt(int i, String value) {
    if(i >= headerCount) throw new ArrayIndexOutOfBoundsException();
    headerValues[i] = value;
  }

  /*
   * Look up the key to see if it is present, if it is replace it's value,
   * otherwise add it to the end.
   */
  public void addHeader(String key, String value) {
    // A null key or value is ignored, so it can neither add nor clear a header.
    if(key != null && value != null) {
      for(int i = 0; i < headerCount; i++) {
        // The match ignores case, and the original key's spelling and position are kept, only the
        // value changes.
        if(key.equalsIgnoreCase(headerKeys[i])) {
          headerValues[i] = value;
          return;
        }
      }

      // The arrays grow to n*2+1, for example 16 to 33. The +1 keeps an array built with zero
      // capacity growing.
      if(headerCount == headerKeys.length) {
        headerKeys = java.util.Arrays.copyOf(headerKeys, headerCount * 2 + 1);
        headerValues = java.util.Arrays.copyOf(headerValues, headerCount * 2 + 1);
      }
      headerKeys[headerCount] = key;
      headerValues[headerCount] = value;
      headerCount++;
    } else {
      return;
    }
  }

  public void setHeader(String key, String value) { addHeader(key, value); }

  /*
   * Delete a header and return true if successful.
   */
  public boolean deleteHeader(String key) {
    if(key == null) return false;
    for(int i = 0; i < headerCount; i++) {
      if(key.equalsIgnoreCase(headerKeys[i])) {
        // remove this key and it's value
        headerCount--;
        // Everything after i shifts left one slot. With 5 headers and i=1, the count drops to 4
        // and 3 entries move.
        System.arraycopy(headerKeys, i+1, headerKeys, i,headerCount-i);
        System.arraycopy(headerValues, i+1, headerValues, i, headerCount-i);
        return true;
      }
    }
    return false;
  }

  protected void addHeaders(String[] keys, String[] values) {
    if(keys == null) return;
    if(keys.length != values.length) {
      throw new IllegalStateException(
        "Key array length != value array length");
    }

    for(int i = 0; i < keys.length; i++)
      addHeader(keys[i], values[i]);
  }

  public void setHeaders(String[] keys, String[] values) { addHeaders(keys, values); }

  /** The header names in the order they were added */
  public String[] getHeaderKeys() {
    String[] keys = new String[headerCount];
    System.arraycopy(headerKeys, 0, keys, 0, headerCount);
    return keys;
  }

  /** The headers as a name to value map in the order they were added */
  public Map getHeaderMap() {
    Map map = new LinkedHashMap();
    for(int i = 0; i < headerCount; i++)
      map.put(headerKeys[i], headerValues[i]);
    return map;
  }

  public void copyFrom(HTTPHeaders other) {
    mainLine = other.getMainLine();
    final int numHeaders = other.headerCount;
    // The arrays are reallocated only when too small. Key and value strings are shared with the
    // other object, not copied.
    if(headerKeys.length < numHeaders) {
      headerKeys = new String[numHeaders];
      headerValues = new String[numHeaders];
    }
    for(int i = 0; i < numHeaders; i++) {
      headerKeys[i] = other.headerKeys[i];
      headerValues[i] = other.headerValues[i];
    }

    headerCount = numHeaders;
  }

  /*
   * Try to look this header up, return a default value if this fails,
   * don't print and throw exceptions.
   */
  public String getHeaderValue(String key, String dflt) {
    // A null key returns null, not dflt.
    if(key == null) return null;
    for(int i = 0; i < headerCount; i++)
      if(key.equalsIgnoreCase(headerKeys[i]))
        return headerValues[i];

    return dflt;
  }

  public String getHeader(String key) { return getHeaderValue(key, null); }
  public String getHeader(String key, String dflt) { return getHeaderValue(key, dflt); }

  public static String createETag(byte[] content) {
    try {
      // The shared digest is guarded by its own lock. If getInstance failed, md5 is null,
      // synchronizing on it throws, and the catch returns "NOMD5".
      synchronized(HTTPHeaders.md5) {
        md5.reset();
        md5.update(content);
        return Base64.toBase64(md5.digest());
      }
    } catch(Exception e) {
      return "NOMD5";
    }
  }

  /**
   * Configure the header from this mainLine and varArgs, throws if there
   * are more entries than the header arrays can hold.
   */
  protected void configure(String mainLine, Map varArgs) {
    if(mainLine == null)
      throw new IllegalStateException("Null HTTP main line");
    // Unlike addHeader, configure never grows the arrays and throws instead. String.valueOf
    // renders a null key or value as "null".
    if(varArgs.size() > headerKeys.length)
      throw new IllegalStateException("Too many headers");

    this.mainLine = mainLine;
    Iterator keys = varArgs.keySet().iterator();
    headerCount = 0;
    while(keys.hasNext()) {
      Object key = keys.next();
      Object value = varArgs.get(key);
      headerKeys[headerCount] = String.valueOf(key);
      headerValues[headerCount] = String.valueOf(value);
      headerCount++;
    }
  }

  /*
   * Configure the headers based on the mainline and the key/value arrays.
   * Throw an exception if the actual number of KeyValue arguments passed
   * in exceeds what we can handle based on our constructor parameter,
   * headerKeys.length
   */
  protected void configure(
    String mainLine,
    String[] keys,
    String[] values) {
      if(mainLine == null)
        throw new IllegalStateException("Null HTTP main line");

      headerCount = 0;
      this.mainLine = mainLine;

      // With no key array, the result is just the main line and zero headers.
      if(keys == null) return; // only had the main line passed in
      if(keys.length > headerKeys.length)
        throw new IllegalStateException("Too many headers");

      if(keys.length != values.length) {
        throw new IllegalStateException(
        "Key array length != value array length");
      }

      for(int i = 0; i < keys.length; i++) {
        headerKeys[i] = keys[i];
        headerValues[i] = values[i];
      }

      headerCount = keys.length;
  }

  public boolean isHTTP11() {
    // Matches "HTTP/1.1" anywhere in the main line.
    return mainLine != null && mainLine.indexOf("HTTP/1.1") >= 0;
  }

  /**
   * Return the value of the Content-Length header, or -1 if it is missing
   * or not a number.
   */
  public long getContentLength() {
    try {
      // A missing header gives "-1". A non-numeric value is caught and also gives -1.
      return Long.parseLong(getHeaderValue("Content-Length", "-1"));
    } catch(Exception e) { return -1; }
  }

  public boolean isChunked() {
    // Chunked transfer counts only for HTTP/1.1 messages.
    return isHTTP11() &&
      "chunked".equalsIgnoreCase(getHeaderValue("Transfer-Encoding", "none"));
  }

  public boolean useCache() {
    String cacheControl = getHeaderValue("Cache-Control", "");
    // This is a case-insensitive substring test, so "No-Cache" anywhere in the value disables the
    // cache.
    return cacheControl.toLowerCase().indexOf("no-cache") < 0;
  }

  /**
   * The lowercase name works because lookups ignore case.
   */
  public String getHost() { return getHeaderValue("host", null); }
  public boolean closeConnection() {
    // Any non-1.1 message, or a missing main line, means the connection closes.
    if(!isHTTP11()) return true;
    String connection = getHeaderValue("Connection", "Keep-alive");
    return "close".equalsIgnoreCase(connection);
  }

  public void setConnectionClose() { addHeader("Connection", "close"); }
  public void print() { print(System.out); }

  /**
   * Each char is written as its low eight bits, so only characters up to U+00FF come out
   * unchanged.
   */
  private void print(String str, OutputStream os) throws IOException {
    for(int i = 0, length = str.length(); i < length; i++)
      os.write((byte) str.charAt(i));
  }

  public void print(OutputStream os) throws IOException {
    // The header is assembled in memory so that it reaches the stream in one write.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    print(mainLine, baos);
    print("\r\n", baos);
    for(int i = 0; i < headerCount; i++) {
      // Entries with a null key or value are left out of the output.
      if(headerValues[i] != null && headerKeys[i] != null) {
        print(headerKeys[i], baos);
        print(": ", baos);
        print(headerValues[i], baos);
        print("\r\n", baos);
      }
    }

    // Be sure you terminate the header terminated by a line with ONLY "\r\n"
    print("\r\n", baos);
    baos.writeTo(os);
  }

  public void print(PrintStream ps) {
    ps.print(mainLine); ps.print("\r\n");
    for(int i = 0; headerCount > i; i++) {
      if(headerValues[i] != null && headerKeys[i] != null) {
        ps.print(headerKeys[i]);
        ps.print(": ");
        ps.print(headerValues[i]);
        ps.print("\r\n");
      }
    }

    // Be sure you terminate the header terminated by a line with ONLY "\r\n"
    ps.print("\r\n");
    ps.flush();
  }

  @Override
  public String toString() { return getMainLine(); }

  /**
   * Get the hostname of the node we are running on
   * WARNING, this func does blocking dns io
   */
  public static synchronized String getThisHostName() {
    // The first result is cached for the process, even the "localhost" fallback.
    if(cachedHostName != null) return cachedHostName;
    // The fallback order is canonical name, then IP address, then "localhost".
    cachedHostName = "localhost";
    try { cachedHostName = InetAddress.getLocalHost().getCanonicalHostName(); }
    catch(Exception e) {
      try { cachedHostName = InetAddress.getLocalHost().getHostAddress(); }
      catch(Exception e2) {}
    }

    return cachedHostName;
  }

  /**
   * Convert millis since the epoch into a HTTP Date string.
   * HTTP date is always GMT
   */

  private static long lastFormattedTime = 0;
  private static String lastFormat = HTTP_DATE_FORMAT.format(
    lastFormattedTime);

  public static String formatHTTPDate(long timeInMillis) {
    // SimpleDateFormat keeps mutable state. The lock also guards the two cache fields below.
    synchronized(HTTP_DATE_FORMAT) {
      // Is this time within 1/2 second of the last time we formatted,
      // they will often be the same.  It's a little sloppy, but who is
      // that accurate for http timestamps
      if(timeInMillis > lastFormattedTime
        && timeInMillis < (lastFormattedTime + 500))
        return lastFormat;
      lastFormattedTime = timeInMillis;
      lastFormat = HTTP_DATE_FORMAT.format(timeInMillis);
      return lastFormat;
    }
  }

  public static String formatHTTPDate() {
    return formatHTTPDate(System.currentTimeMillis());
  }

  /**
   * Parse a HTTP date, which is always in GMT, into millis since the epoch.
   * If there is a Date syntax error on the string to parse return the
   * dflt value.
   * This function uses synchronized(HTTP_DATE_FORMAT) and can block
   */
  public static long parseHTTPDate(String httpDate, long dflt) {
    try {
      synchronized(HTTP_DATE_FORMAT) {
        return HTTP_DATE_FORMAT.parse(httpDate.trim()).getTime();
      }
    } catch(Exception e) { return dflt; }
  }

  /*
   * Used to keep a line buffer with an initial read size that will grow
   * up to maxLineLength as needed.
   */
  public static class LineBuffer {
    private byte[] lineBuffer;
    private int maxLineLength;

    // number of valid bytes in the buffer
    private int pos;

    public LineBuffer(int sizeHint, int maxLineLength) {
      // The limit is never smaller than the starting buffer, so a sizeHint above maxLineLength
      // raises the limit to sizeHint.
      this.maxLineLength = Math.max(sizeHint, maxLineLength);
      lineBuffer = new byte[sizeHint];
    }

    /**
     * Reads bytes from the input stream up to and including the next "\r\n",
     * throws an IOException on EOF or if the line is too long.
     */
    public void readLine(InputStream is) throws IOException {
      pos = 0;
      int lastBytes = 0;

      while(true) {
        final int inputByte = is.read();
        if(inputByte < 0)
          throw new EOFException("Unexpected EOF while seeking EOL");

        // Grow our buffer if necessary, doubling it but never beyond
        // maxLineLength.
        if(pos >= lineBuffer.length) {
          // The buffer doubles up to maxLineLength and no further. With the defaults of 1024 and
          // 8192 it goes 1024, 2048, 4096, 8192, so a line of up to 8192 bytes, CRLF included, is
          // accepted and the next byte throws.
          if(lineBuffer.length >= maxLineLength) {
            throw new IOException(
              "Line too long (>" + lineBuffer.length + ")");
          }
          final byte[] newBuffer = new byte[Math.min(
            maxLineLength, (lineBuffer.length * 2))];
          System.arraycopy(lineBuffer, 0, newBuffer, 0, lineBuffer.length);
          lineBuffer = newBuffer;
        }
        lineBuffer[pos++] = (byte) inputByte;
        // The last bytes read are shifted into an int, and only its low 16 bits are tested, so a
        // line ends only on the pair CR (0x0D) then LF (0x0A). For "A\r\n" the low bits go 0x0041,
        // 0x410D, 0x0D0A. A lone LF never ends a line.
        lastBytes = (lastBytes << 8) | inputByte;

        // Did we see an ASCII rendering of "\r\n" on the last two bytes?
        if((0x0000FFFF & lastBytes) == 0x0D0A) {
          return;
        }
      }
    }

    /**
     * The number of valid bytes in this line buffer
     */
    public int getValidPosition() { return pos; }
    public byte[] getLineBuffer() { return lineBuffer; }
    public int getMaxLineLength() { return maxLineLength; }

    /**
     * Create a string from the buffer with the "\r\n" trimmed off
     */
    @Override
    public String toString() {
      try {
        if(pos < 2) return "";
        return new String(lineBuffer, 0, pos-2, ASCII);
      } catch(Exception e) { return new String(lineBuffer, 0, pos-2); }
    }
  }

  /**
   * Clears the headers and reads the request or status line.
   */
  public void readMainLine(InputStream is) throws IOException {
    // Clearing first means headers from a previous message never leak into this one.
    clear();

    lineBuffer.readLine(is);
    mainLine = lineBuffer.toString();
  }

  public void readHTTPKeyValuePairs(InputStream is) throws IOException {
    readHTTPKeyValuePairs(is, lineBuffer);
  }

  protected void readHTTPKeyValuePairs(InputStream is, LineBuffer lineBuffer)
  throws IOException {
    // headers are separated and end with blank lines, fall out when
    // we see two sequential "\r\n"s
    while(true) {
      lineBuffer.readLine(is);
      final int lineLength = lineBuffer.getValidPosition();

      // When the line consists ONLY of "\r\n" the headers are done
      if(lineLength == 2) return;
      byte[] data = lineBuffer.getLineBuffer();

      // The key is every byte before the first colon. A line with no colon is dropped without
      // error.
      for(int i = 0; i < lineLength; i++) {
        if(data[i] == ':') {
          String key = new String(data, 0, i, ASCII);
          int j = i + 1;
          while(data[j] == ' ') ++j;
          // The value starts after the spaces and leaves off the trailing CRLF. For "Host: a\r\n",
          // i=4, j=6 and the length is 9, so the value length is 9-6-2=1.
          String value = new String(data, j, lineLength - j - 2, ASCII);

          // Parsed headers are appended even when the key repeats, and the arrays never grow here,
          // unlike addHeader.
          if(headerCount >= headerKeys.length)
            throw new IOException("Too many headers");
          headerKeys[headerCount] = key;
          headerValues[headerCount] = value;
          headerCount++;
          break;
        }
      }
    }
  }

  public void readHeaders(InputStream is) throws IOException {
    readMainLine(is);
    readHTTPKeyValuePairs(is);
  }

  public InputStream getContentStream(InputStream is) throws IOException {
    // Headers are read from the stream first if none have been read yet.
    if(mainLine == null) readHeaders(is);
    if(isChunked()) return new ChunkedContentStream(is);

    final long length = getContentLength();
    // Returns null when the length is 0, missing or not a number, meaning there is no body to
    // read.
    return (length > 0) ? new UnchunkedContentStream(is, length) : null;
  }

  class UnchunkedContentStream extends InputStream {
    private InputStream src;
    private long length;
    private long pos;
    private boolean closed;

    UnchunkedContentStream(InputStream src, long length) {
      this.src = src;
      pos = 0;
      closed = false;
      this.length = length;
    }

    @Override
    public synchronized int available() throws IOException {
      if(closed) return 0;
      else if(length < 0) return src.available();
      else return (int) Math.min((length - pos), src.available());
    }

    @Override
    public synchronized int read() throws IOException {
      if(closed) return -1;
      // getContentStream only builds this with a positive length. The length<0 branches allow an
      // unknown length.
      if((length >= 0) && (pos >= length)) {
        close();
        return -1;
      }

      int inputByte = src.read();
      if(inputByte >= 0) ++pos;
      else if(inputByte < 0) close();
      return inputByte;
    }

    @Override
    public int read(byte buffer[]) throws IOException {
      return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
    throws IOException {
      if(closed) return -1;
      // Limits the count to the room left in the buffer after the offset.
      byteCount = Math.min((buffer.length - byteOffset), byteCount);

      // Don't read past the end of the content if length is known
      if(length >= 0) {
        if(pos >= length) {
          close();
          return -1;
        } else {
          byteCount = (int) Math.min((length - pos), byteCount);
        }
      }

      int bytesRead = src.read(buffer, byteOffset, byteCount);

      if(bytesRead > 0) pos += bytesRead;
      else if(bytesRead < 0) close();
      return bytesRead;
    }

    @Override
    public synchronized long skip(long skipCount) throws IOException {
      if(closed) throw new EOFException();
      if(length < 0) return src.skip(skipCount);
      skipCount = Math.min(skipCount, (length - pos));
      skipCount = src.skip(skipCount);
      if(skipCount > 0) pos += (int) skipCount;
      // The stream closes itself once the declared length has been skipped over.
      if((length > 0) && (pos >= length)) close();
      return skipCount;
    }

    // Don't allow future operations once our stream is closed.
    // Close the src if there is any chance that there remaining input
    // bytes left the caller didn't bother to read.  This is the case when
    // content length is unknown or the caller tries to close the stream
    // before all of our length has been exhausted.
    @Override
    public synchronized void close() throws IOException {
      if(closed) return;

      // either the length we have yet to process or some big number
      long bytesLeft = 1048576;
      // When the length is known only the unread remainder is skipped. Otherwise up to 1 MiB is
      // skipped, a best effort.
      if(length > 0) bytesLeft = (length - pos);

      // attempt to skip forward
      while(bytesLeft > 0) {
        final long skipped = src.skip(bytesLeft);
        if(skipped <= 0) break;
        pos += skipped;
        bytesLeft -= skipped;
      }

      closed = true;
      // If the full length was consumed, the source stays open so the connection can be reused. It
      // is closed only when input may remain unread.
      if((length >= 0) && (pos >= length)) return;
      src.close();
      // This is reached when the length was known but skip stopped making progress before the end.
      if(pos < length)
        throw new IOException("Failed to flush remaining input on close");
    }
  }

  class ChunkedContentStream extends InputStream {
    private InputStream src;
    private int chunkLength;
    private int chunkPos;
    private boolean eof;

    ChunkedContentStream(InputStream src) throws IOException {
      this.src = src;
      chunkPos = 0;
      chunkLength = 0;
      eof = false;
      // Construction reads the first size line, so it blocks on and can throw from the source.
      findNextChunk();
    }

    private boolean findNextChunk() throws IOException {
      // already saw the last chunk
      if(eof) return false;

      // This uses the enclosing object's lineBuffer. The trailer headers read below are appended
      // to the enclosing object's own header list.
      lineBuffer.readLine(src);
      int lineLength = lineBuffer.getValidPosition();

      // in case we run into the "\r\n" that comes
      // after the previous chunk's data
      if(lineLength == 2) {
        lineBuffer.readLine(src);
        lineLength = lineBuffer.getValidPosition();
      }

      chunkLength = -1;
      byte[] data = lineBuffer.getLineBuffer();

      for(int i = 0; i < lineLength; i++) {
        // The size is the run of leading hex digits, ended by the first other byte, such as ';' or
        // the '\r'. "1a\r\n" gives 26. A line that starts with a non-hex byte parses "" and is
        // reported as an invalid size.
        if(Character.digit((char) data[i], 16) < 0) {
          try {
            // Expecting to see a hex number
            chunkLength = Integer.parseInt(new String(data, 0, i), 16);
            chunkPos = 0;
            break;
          } catch(Exception e) {
            throw new IOException("Invalid chunk size");
          }
        }
      }

      if(chunkLength < 0)
        throw new EOFException("Unexpected EOF reading chunk size");
      if(chunkLength > 0) return true;

      // Mark that the last chunk was received
      eof = true;

      // A zero length chunk ends the body, read the trailing headers
      readHTTPKeyValuePairs(src, lineBuffer);

      return false;
    }

    @Override
    public synchronized int available() throws IOException {
      if(eof) return 0;
      else return Math.min((chunkLength - chunkPos), src.available());
    }

    @Override
    public synchronized int read() throws IOException {
      if(chunkPos >= chunkLength)
        if(!findNextChunk()) return -1;

      int inputByte = src.read();
      if(inputByte >= 0) ++chunkPos;
      return inputByte;
    }

    @Override
    public int read(byte buffer[]) throws IOException {
      return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
    throws IOException {
      if(eof) return -1;

      // might have been given a buffer that is too small
      byteCount = Math.min((buffer.length - byteOffset), byteCount);
      if(byteCount <= 0) return 0;

      int bytesRead = 0;
      while(bytesRead < byteCount) {
        // we hit end of stream
        if(eof || (
          (chunkPos >= chunkLength) && !findNextChunk())) break;

        int thisCount = Math.min(
          (byteCount - bytesRead), (chunkLength - chunkPos));
        int readCount = src.read(buffer, byteOffset, thisCount);

        if(readCount < 0)
          throw new EOFException("EOF reading Chunk");
        bytesRead += readCount;
        byteOffset += readCount;
        chunkPos += readCount;
      }

      // When nothing could be read the stream is at its end. close() returns at once when eof is
      // set.
      if(bytesRead > 0) return bytesRead;

      // no bytes were read so close the stream
      close();
      return -1;
    }

    @Override
    public synchronized long skip(long skipCount) throws IOException {
      // don't find a new chunk if we are done
      if(
        !eof && ((chunkPos < chunkLength) || findNextChunk())
        ) {
        skipCount = Math.min(skipCount, (chunkLength - chunkPos));
        if(skipCount <= 0) return 0;

        final long skipped = src.skip(skipCount);
        if(skipped > 0) chunkPos += (int) skipped;
        return skipped;
      } else {
        // -1 means the zero-length chunk has been seen, and close() relies on that to stop.
        return -1;
      }
    }

    // Don't allow future operations once our stream is closed.
    // Close the src if there is any chance that there remaining input
    // bytes left the caller didn't bother to read.
    @Override
    public synchronized void close() throws IOException {
      if(eof) return;

      // Draining stops after about 1 MiB or 128 skip calls. If the final chunk has not been
      // reached by then, the source is closed and an exception is thrown.
      long loopBytesSkipper = 1048576;
      int catchInfiniteSkips = 0;
      while((loopBytesSkipper > 0) && (catchInfiniteSkips < 128)) {
        final long skipped = skip(Integer.MAX_VALUE);
        if(skipped < 0) break;
        loopBytesSkipper -= skipped;
        catchInfiniteSkips++;
      }

      if(eof) return;
      src.close();
      throw new IOException("Failed to flush remaining chunked input on close");
    }
  }

  public void setLastModified(long timestamp) {
    // Negative timestamps are ignored and leave any existing Last-Modified.
    if(timestamp >= 0) addHeader("Last-Modified", formatHTTPDate(timestamp));
  }

  public void setLastModified(Date last) {
    setLastModified(last.getTime());
  }

  public void configureHeadersToPreventCaching() {
    addHeader("Cache-Control", "no-cache");
    addHeader("Pragma", "no-cache");
  }

  public void configureCacheControlHeaders(
    byte[] hash, int secondsToExpire) {
      configureCacheControlHeaders(createETag(hash), secondsToExpire);
  }

  public void configureCacheControlHeaders(
    String eTag, int secondsToExpire) {
      long now = System.currentTimeMillis();
      configureCacheControlHeaders(eTag, now, secondsToExpire);
  }

  public void configureCacheControlHeaders(
    byte[] hash, long timestamp, int secondsToExpire) {
      configureCacheControlHeaders(createETag(hash), timestamp, secondsToExpire);
  }

  public void configureCacheControlHeaders(
    String eTag, long timestamp, int secondsToExpire) {
    addHeader("Last-Modified", formatHTTPDate(timestamp));
    // A zero or negative lifetime turns into the no-cache headers instead.
    if(secondsToExpire > 0) {
      addHeader("Cache-Control", "max-age=" + secondsToExpire
        + ", must-revalidate");
    } else {
      configureHeadersToPreventCaching();
    }
    addHeader("ETag", eTag);
  }

  public static String guessMIMEType(String fileOrPathName) {
    // no real file content is fetched
    final String fileNameLC = fileOrPathName.toLowerCase();
    // An empty name or a path ending in "/" is treated as an HTML page.
    if(fileNameLC.endsWith(".html") || fileNameLC.endsWith(".htm")
      || fileNameLC.endsWith("/") || (fileNameLC.length() == 0))
      return "text/html; charset=utf-8";
    if(fileNameLC.endsWith(".jpeg") || fileNameLC.endsWith(".jpg"))
      return "image/jpg";
    if(fileNameLC.endsWith(".png"))
      return "image/png";
    if(fileNameLC.endsWith(".gif"))
      return "image/gif";
    if(fileNameLC.endsWith(".js"))
      return "application/javascript; charset=utf-8";
    if(fileNameLC.endsWith(".css"))
      return "text/css; charset=utf-8";
    if(fileNameLC.endsWith(".class"))
      return "application/java-class";
    if(fileNameLC.endsWith(".jar"))
      return "application/java-archive";
    if(fileNameLC.endsWith(".zip"))
      return "application/zip";
    if(fileNameLC.endsWith(".iso") || fileNameLC.endsWith(".img"))
      return "application/octet-stream";
    if(fileNameLC.endsWith(".tiff"))
      return "image/tiff";
    if(fileNameLC.endsWith(".ico"))
      return "image/x-icon";
    if(fileNameLC.endsWith(".jnlp"))
      return "application/x-java-jnlp-file";
    if(fileNameLC.endsWith(".txt") || fileNameLC.endsWith(".java")
      || fileNameLC.endsWith(".c") || fileNameLC.endsWith(".cpp"))
      return "text/plain; charset=utf-8";
    if(fileNameLC.endsWith(".xml"))
      return "text/xml; charset=utf-8";
    if(fileNameLC.endsWith(".wmv"))
      return "video/x-ms-wmv";
    if(fileNameLC.endsWith(".xpi"))
      return "application/x-xpinstall";

    // When all else fails let the underlying VM take a crack and then default
    // to octet-stream.
    try {
      // Unknown extensions go to the JVM's file-name map, with octet-stream if that gives nothing.
      final String guess = URLConnection.getFileNameMap().getContentTypeFor(
        fileNameLC);
      return ((guess != null) && (guess.length() > 0))
        ? guess : "application/octet-stream";
    } catch(Exception e) { return "application/octet-stream"; }
  }

  public void setContentType(String mimeType) {
    addHeader("Content-Type", mimeType);
  }

  public void guessAndSetContentType(String fileOrPathName) {
    addHeader("Content-Type", guessMIMEType(fileOrPathName));
  }

  /**
   * Set the Date header and default Connection and Cache-Control headers
   * when they are not already present.
   */
  public void addDefaultHeaders() {
    addHeader("Date", formatHTTPDate());
    // Date is always replaced. Connection and Cache-Control keep any value already set.
    if(getHeaderValue("Connection", null) == null)
      addHeader("Connection", "keep-alive");
    if(getHeaderValue("Cache-Control", null) == null)
      addHeader("Cache-Control", "no-cache");
  }

  public void addDefaultHeaders(String mimeType) {
    addDefaultHeaders();
    addHeader("Content-Type", mimeType);
  }

  public void addContentLengthHeaders(long byteCount, boolean useChunked) {
    // The capitalised "Chunked" still matches isChunked, which ignores case.
    if(useChunked) addHeader("Transfer-Encoding", "Chunked");
    else if(byteCount >= 0)
      addHeader("Content-Length", String.valueOf(byteCount));
  }

  public void sendHeaderAndContent(
    String content, OutputStream outputStream)
    throws IOException {
      sendHeaderAndContent(content.getBytes("UTF-8"), outputStream);
  }

  public void sendHeaderAndContent(
    byte[] content, OutputStream outputStream)
    throws IOException {
      if(content != null) sendHeaderAndContent(
        content, 0, content.length, outputStream);
      else sendHeaderAndContent(null, 0, 0, outputStream);
  }

  /**
   * Set the Content-Length header (zero when the buffer is null), write the
   * headers followed by the content and flush.
   */
  public void sendHeaderAndContent(
    byte[] buffer,
    int offset,
    int length,
    OutputStream outputStream)
    throws IOException {
      // Headers cannot be sent before a main line is set, whether by configure or by reading.
      if(mainLine == null)
        throw new IOException("Header not configured");

      if(buffer == null) addHeader("Content-Length", "0");
      // might be a byte array that's longer then the length
      else addHeader("Content-Length",
          String.valueOf(Math.min((buffer.length - offset), length)));

      print(outputStream);
      if(buffer != null) outputStream.write(buffer, offset, length);
      outputStream.flush();
  }

  public class FixedLengthOutputStream extends OutputStream {
    private OutputStream dest;
    private long pos = 0; // total bytes written
    private long length; // the length we told the caller it would be
    private boolean closed;

    public FixedLengthOutputStream(
      long length, OutputStream destinationStream) {
        this.length = length;
        dest = destinationStream;
    }

    /*
     * This method can safely be called many times.
     */
    @Override
    public synchronized void close() throws IOException {
      // don't close twice
      if(closed) return;

      dest.flush();

      // When this throws, closed stays false, so later writes and closes are still possible.
      if(pos != length)
        throw new IOException("Premature close of output stream");
      closed = true;
    }

    @Override
    public synchronized void flush() throws IOException {
      if(!closed) dest.flush();
    }

    @Override
    public synchronized void write(byte[] buffer) throws IOException {
      write(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void write(
      byte[] buffer, int byteOffset, int byteCount) throws IOException {

      if(closed) throw new EOFException("Stream closed");

      // might have been given a buffer that is too small
      byteCount = Math.min((buffer.length - byteOffset), byteCount);
      if(byteCount <= 0) return;

      // Do we still have enough room for all the output?
      int asked = byteCount;
      // The write is clipped to the bytes still allowed by the declared length.
      byteCount = (int) Math.min((length - pos), byteCount);
      // Writing with no room left closes the stream and throws.
      if(byteCount <= 0) { close(); throw new EOFException("Length limit reached"); }

      dest.write(buffer, byteOffset, byteCount);
      pos += byteCount;
      // the rest would pass the declared length
      if(byteCount < asked) { close(); throw new EOFException("Length limit reached"); }
    }

    @Override
    public synchronized void write(int byteToWrite) throws IOException {
      if(closed) throw new EOFException("Stream closed");
      if(pos >= length) { close(); throw new EOFException("Length limit reached"); }

      dest.write(byteToWrite);
      ++pos;
    }
  }

  public class ChunkedOutputStream extends OutputStream {
    private OutputStream dest;
    private boolean closed;

    public ChunkedOutputStream(OutputStream destinationStream)
    throws IOException {
      // Buffering keeps each chunk's size line, data and CRLF together. The data reaches the
      // destination only on flush or close.
      dest = new BufferedOutputStream(destinationStream);
    }

    @Override
    public synchronized void close() throws IOException {
      if(closed) return;

      closed = true;
      // A zero-size chunk and an empty trailer end the body. The destination itself is not closed.
      print("0\r\n\r\n", dest);
      dest.flush();
    }

    @Override
    public synchronized void flush() throws IOException {
      if(!closed) dest.flush();
    }

    @Override
    public synchronized void write(byte[] buffer) throws IOException {
      write(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void write(
      byte[] buffer, int offset, int length) throws IOException {
        if(closed) throw new EOFException("Chunked output stream closed");

        // might have been given a buffer that is too small
        length = Math.min((buffer.length - offset), length);
        if(length <= 0) return;

        // The chunk size is hex, for example 300 bytes gives "12c".
        print(Integer.toHexString(length), dest);
        print("\r\n", dest);
        dest.write(buffer, offset, length);
        print("\r\n", dest);
    }

    @Override
    public synchronized void write(int byteToWrite) throws IOException {
      if(closed) throw new EOFException("Chunked output stream closed");
      // Each single byte goes out as its own one-byte chunk, six bytes in all.
      print("1\r\n", dest);
      dest.write(byteToWrite);
      print("\r\n", dest);
    }
  }

  /**
   * The caller'd call this instead of sendHeaderAndContent if they plan to
   * send content of a known length as a stream; the returned stream
   * refuses to write more than contentLength bytes.
   */
  public OutputStream sendFixedLengthContent(
    long contentLength,
    OutputStream outputStream) throws IOException {
      if(contentLength < 0) throw new IOException("Negative content length");
      addHeader("Content-Length", String.valueOf(contentLength));
      // Content-Length and chunked encoding are exclusive, so a stale Transfer-Encoding is removed
      // before the header is sent.
      deleteHeader("Transfer-Encoding");
      print(outputStream);
      return new FixedLengthOutputStream(contentLength, outputStream);
  }

  /**
   * The caller'd call this instead of sendHeaderAndContent if they plan to
   * send a down a chunked input stream because they don't know the length
   * in advance.
   */
  public OutputStream sendChunkedContent(
    OutputStream outputStream) throws IOException {
      addHeader("Transfer-Encoding", "Chunked");
      // A stale Content-Length is removed so it cannot conflict with chunked encoding.
      deleteHeader("Content-Length");
      print(outputStream);
      return new ChunkedOutputStream(outputStream);
  }
}
