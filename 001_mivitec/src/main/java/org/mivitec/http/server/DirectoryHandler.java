/*
 * Serves files and directory listings from one base directory over HTTP. handleRequest checks the
 * URI prefix, strips it and the query string, and sends GET and HEAD to handlers that resolve the
 * path inside the base directory. For a directory they get an HTML listing; for a file they call
 * getSeekableFor, which holds small files as byte arrays in a shared soft-reference LRU cache and
 * reads larger ones through a RandomAccessFile. The handlers apply If-Modified-Since and a single
 * byte range, write headers (and, for GET, the body), then dispose the Seekable. POST is refused
 * and other methods get 405.
 */
package org.mivitec.http.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

public class DirectoryHandler extends AbstractHTTPRequestHandler {

  /**
   * Random-access source with the validators used for conditional and range responses; callers
   * seek before readData and call dispose when finished.
   */
  public static abstract class Seekable {
	public abstract long getLastModified();
	public abstract String getETag();

	public abstract void seek(long pos) throws IOException;
	public abstract int readData(byte[] b, int offs, int len) throws IOException;
	public abstract long length();
	public abstract void dispose();
  }
  
  /**
   * In-memory source whose modification time is its construction time cut to whole seconds, with
   * an ETag built from that time.
   */
  public static class ByteArraySeekable extends Seekable {
    long created;
    String eTag;
    byte[] data;
    int pos;
    
    public ByteArraySeekable(byte[] data) {
      this.data = data;
      created = System.currentTimeMillis() / 1000 * 1000;  // truncate to whole seconds
      eTag = "ET" + created;
    }
    
    /**
     * Shares the byte array but starts its own position at 0, so each request served from a cached
     * entry reads independently.
     */
    public ByteArraySeekable(ByteArraySeekable bas) {
      this.data = bas.data;
      pos = 0;
      eTag = bas.eTag;
      created = bas.created;
    }
    
	@Override
	public void dispose() {
		// nothing
	}
	@Override
	public String getETag() {
		return eTag;
	}
	@Override
	public long getLastModified() {
		return created;
	}
	@Override
	public long length() {
		return data.length;
	}
	@Override
	public void seek(long pos) throws IOException {
		// Only positions below the data length are accepted, so seeking to the length, or on an
		// empty array, throws IllegalStateException.
		if (pos >= data.length)
	      throw new IllegalStateException("Seek beyond data length");
		this.pos = (int) pos;
	}
	@Override
	public int readData(byte[] b, int offs, int len) throws IOException {
		// Copies min(space left in b, len, bytes remaining) and advances pos; for example with 10
		// bytes, pos 8 and len 5 it copies 2 and leaves pos at 10. A later call returns 0.
		int needed = Math.min(b.length - offs, len);
		if (needed < 0)
			return -1;
		
		int delta = Math.min(data.length - pos, needed);
        if (delta < 0)
        	return -1;
        if (delta == 0)
        	return 0;
        System.arraycopy(data, pos, b, offs, delta);
        pos += delta;
        return delta;
	}
    
  }
  
  /**
   * Reads from disk, opening the RandomAccessFile on the first seek or readData; the length is
   * taken once at construction, so bytes appended later are not served.
   */
  public class FileSeekable extends Seekable {
    File f;
	long fileLength;
	RandomAccessFile raf;
	
	public FileSeekable(File f) throws IOException {
	  this.f = f;
	  this.fileLength = f.length();
	}

	@Override
	public synchronized void dispose() {
	  try {
		raf.close();
	  } catch (Exception e) {}
	}

	@Override
	public long getLastModified() {
	  return f.lastModified();
	}

	@Override
	public String getETag() {
	  return "LF" + f.lastModified();
	}

	@Override
	public synchronized void seek(long pos) throws IOException {
	  if (raf == null)
	    raf = new RandomAccessFile(f, "r");
	  raf.seek(pos);
	}

	@Override
	public long length() {
	  return this.fileLength;
	}

	@Override
	public synchronized int readData(byte[] b, int offs, int len) throws IOException {
	  if (raf == null)
	    raf = new RandomAccessFile(f, "r");
	  int needed = Math.min(b.length - offs, len);
	  if (needed < 0)
		return -1;
	  // Capped by the stored length rather than the current file size; if the file has shrunk,
	  // readFully throws EOFException.
	  int delta = (int) Math.min(fileLength - raf.getFilePointer(), needed);
	  if (delta < 0)
	    return -1;
	  if (delta == 0)
	    return 0;
	  raf.readFully(b, offs, delta);
	  return delta;
	}
	
  }
  
  /**
   * Formats listing dates; it is shared by all requests, so every use synchronizes on it.
   */
  protected DateFormat DF;
  
  public DirectoryHandler(File baseDir) throws IOException {
	this("/", baseDir);
  }

  public DirectoryHandler(File baseDir, boolean cache) throws IOException {
	this("/", baseDir, cache);
  }

  public DirectoryHandler(String uriPathBase, File baseDir) throws IOException {
	this(uriPathBase, baseDir, true);
  }
  
  /**
   * Rejects a base that is not a directory. The cache map is access-ordered, so iteration starts
   * at the least recently used entry; the cache time defaults to 3600 seconds.
   */
  public DirectoryHandler(String uriPathBase, File baseDir, boolean cache) throws IOException {
	this.DF = new SimpleDateFormat("yyyy/MM/dd    HH:mm:ss", DateFormatSymbols.getInstance(Locale.US)); 
	this.useCache = cache;
	this.pathHead = uriPathBase;
    if (!baseDir.isDirectory())
      throw new IOException(baseDir + " is not a directory");
    this.directory = baseDir;  
    this.cacheTime = 3600; // 1 hour
    this.cache = new LinkedHashMap(1024, 0.7f, true);
  }
  
  public void setCacheTime(int seconds) {
    this.cacheTime = seconds;
  }

  /**
   * Files longer than CACHEABLE_DATA_LIMIT are never cached; CACHE_SIZE_LIMIT bounds the sum of
   * cached lengths as last counted.
   */
  public static final int CACHEABLE_DATA_LIMIT = 8 * 1048576; // keep under this size
  public static final int CACHE_SIZE_LIMIT = 1 * 1048576; // keep total data in cache under this size
  
  protected File directory; // must be a directory
  protected boolean useCache;
  protected LinkedHashMap cache;  // external synchronization required on all calls
  protected int cacheTime;
  protected String pathHead;
  /**
   * Sum of cached lengths, recounted at most every 10 seconds; lastFlush 0 forces a recount on the
   * next call.
   */
  private volatile int cacheSize = 0;
  private volatile long lastFlush = 0;
  
  
  /**
   * Returns a copy of a cached entry if it is still current; otherwise, when the cache is over its
   * limit, evicts one entry and serves from disk; otherwise reads the whole file and caches it.
   * Files over the size limit, or any file when caching is off, come straight from disk.
   */
  protected Seekable getSeekableFor(File f) throws IOException {
	String key = f.getAbsolutePath();
	if (useCache && (f.length() <= CACHEABLE_DATA_LIMIT)) {
      synchronized (cache) {
        SoftReference ref = (SoftReference) cache.get(key);
        if (ref != null) {
          ByteArraySeekable bas = (ByteArraySeekable) ref.get();
          // Strict comparison: a file modified in the same second the entry was created counts as
          // changed and is reloaded.
          if (bas != null && f.lastModified() < bas.getLastModified()) { // not changed on disk since cached
            return new ByteArraySeekable(bas);
          }
        }
        long now = System.currentTimeMillis();
        if (((now - lastFlush) > (10 * 1000))) { // check valid size of in memory resource only every 10 seconds
          lastFlush = now;
          cacheSize = 0;
          Iterator iter = cache.values().iterator();
          while (iter.hasNext()) {
           // Entries cleared by the garbage collector are removed here, and only live ones are
           // counted.
           ByteArraySeekable bas = (ByteArraySeekable) ((SoftReference) iter.next()).get();
           if (bas == null) {
             iter.remove();
           } else {
             cacheSize += bas.length();
           }
          }
        }
        // Only one entry is dropped per call, so an oversized cache shrinks over several requests
        // while each of them reads from disk.
        if (cacheSize > CACHE_SIZE_LIMIT) {
          Iterator iter = cache.keySet().iterator(); // drop the least recently used entry
          iter.next();
          iter.remove();
          lastFlush = 0; // recompute the size on the next call
          return new FileSeekable(f);
        }
      }
	  // The read happens outside the lock so that file I/O does not block other requests; the int
	  // cast holds because the length is at most 8 MB here.
	  DataInputStream in = new DataInputStream(new FileInputStream(f));
	  int fsize = (int) f.length();
	  byte[] fileData = new byte[fsize];
	  in.readFully(fileData);
	  in.close();
	  ByteArraySeekable bas = new ByteArraySeekable(fileData);
      synchronized (cache) {
        cache.put(key, new SoftReference(bas));
      }
	  return bas; 
	} else {
      return new FileSeekable(f);
	}
  }
  
  /**
   * Integer division truncates: 5000 gives "4 k" and 3000000 gives "2 m".
   */
  protected String formatLength(long l) {
    if (l < 1024)
	  return String.valueOf(l);
    if (l < 1048576)
	  return (l / 1024) + " k";
    if (l < (1073741824))
      return (l / 1048576) + " m";
    return (l / 1073741824) + " g";
  }
  
  protected ByteArraySeekable getDirectoryHTMLListPage(File directory) {
	return getBasicDirectoryHTMLListPage(directory);
  }

  protected boolean includeFileInDirectoryList(File f) {
	return true;
  }

  private static String escapeHtml(String s) {
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
  
  /**
   * Builds one table row per entry that includes allows. Row numbers follow the listFiles
   * position, so skipped entries leave gaps.
   */
  protected ByteArraySeekable getBasicDirectoryHTMLListPage(File directory) {
	File[] contents = directory.listFiles();
	String prefix = directory.toURI().toString();
	int prefixlen = prefix.length();
	
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	PrintStream out = new PrintStream(bos);
	
	out.println("<HTML><BODY><TABLE>");
	out.println("<TR><TH width=40></TH><TH width=500 align=left>File Name</TH><TH width=250 align=right>Modified</TH><TH width=100 align=right>Size</TH></TR>");
	for (int i = 0; i < contents.length; i++) {

      if (!includeFileInDirectoryList(contents[i]))
        continue;
      
	  // The entry URI with the directory URI removed, so the link is relative and stays
	  // percent-encoded; directory URIs keep their trailing slash.
	  String name = contents[i].toURI().toString().substring(prefixlen);
	  String date;
	  synchronized (DF) {   // one formatter serves all requests
	    date = DF.format(new Date(contents[i].lastModified()));
	  }
	  
	  out.print("<TR>");
	  {
		out.print("<TD>");
		out.print(i+1);
		out.print("</TD>");
	  }
	  {
		try {
		  // The href keeps the encoded form, while the visible text is decoded, with '+'
		  // preserved, and HTML-escaped.
		  out.print("<TD><a href=\"" + name + "\">" + escapeHtml(URLDecoder.decode(name.replace("+", "%2B"), "UTF-8")) + "</a></TD>");
		} catch (UnsupportedEncodingException e) {
		}
	  }
	  {
	    out.print("<TD align=right>");
	    out.print(date);
	    out.print("</TD>");
	  }
	  if (contents[i].isDirectory()) {
		out.print("<TD align=right><font color=green>DIR</font></TD>");
	  } else {
		out.print("<TD align=right>");
		out.print(formatLength(contents[i].length()));
	    out.print(" </TD>");
	  }
	  out.println("</TR>");
	}
	out.println("</TABLE></BODY></HTML>");
	
	out.flush();

	return new ByteArraySeekable(bos.toByteArray());
  }

  /**
   * Decodes the name, keeping '+' literal, and returns null unless the canonical path equals the
   * base or lies under it plus a separator; for example "../x" resolves outside and gives null,
   * which callers treat as not found.
   */
  protected File resolveRequestedFile(String requestedFileName) throws IOException {
	// a '+' in a path is itself, not a space
	File f = new File(directory, "/" + URLDecoder.decode(requestedFileName.replace("+", "%2B"), "UTF-8"));
	String base = directory.getCanonicalPath();
	String path = f.getCanonicalPath();
	String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
	if (!path.equals(base) && !path.startsWith(basePrefix))
	  return null;
	return f;
  }

  /**
   * Sends the same status, cache and length headers that GET would, without a body.
   */
  protected void handleHeadRequest(String requestedFileName, InetAddress ip, HTTPRequest request, HTTPResponse response) throws IOException {
	Seekable data = null;
	int cacheTime = this.cacheTime;
	File filePointer = resolveRequestedFile(requestedFileName);
	if (filePointer != null && filePointer.exists()) {
      if (filePointer.isDirectory()) {
        data = getDirectoryHTMLListPage(filePointer);
        cacheTime = -1;
      } else {
        data = getSeekableFor(filePointer);
      }
    }
	HTTPResponseHeaders headers = response.getHeaders();
    if (data != null) {
      try {
        headers.configureAsOK();
	    headers.guessAndSetContentType(requestedFileName);
	    Seekable seekable = data;
	    long lastModified = seekable.getLastModified();
	    long modifiedSince = request.getHeaders().getIfModifiedSinceTime();
	    long[] byteRange = request.getHeaders().extractByteRanges();
	  
	    // Only a request without a byte range can get 304 here.
	    if ((modifiedSince > 0) && (lastModified <= modifiedSince) && (byteRange == null)) {
		  headers.configureAsNotModified();  
	    } else {
		  long start = 0;
		  long end = seekable.length();
		  if (byteRange != null) {
		    // The range end is inclusive, and a negative end means open to the end of the data;
		    // for 100-199 on 1000 bytes, start is 100 and end is 200. The start is clamped to
		    // between 0 and end.
		    if (byteRange[1] >= 0)
			  end = Math.min(byteRange[1] + 1, end);
		    start = Math.max(0, Math.min(end, byteRange[0])); 
		    headers.configureAsPartialContent();
		  }
		  headers.configureCacheControlHeaders(seekable.getETag(), seekable.getLastModified(), cacheTime);
		  headers.addContentLengthHeaders(end - start, false);
	    }
      } finally {
        data.dispose();
      }
    } else {
      headers.configureAsNotFound();
    }
    response.sendResponseHeaders();
  }

  protected void handleGetRequest(String requestedFileName, InetAddress ip, HTTPRequest request, HTTPResponse response) throws IOException {
	Seekable data = null;
	int cacheTime = this.cacheTime;
	File filePointer = resolveRequestedFile(requestedFileName);
	if (filePointer != null && filePointer.exists()) {
      if (filePointer.isDirectory()) {
        data = getDirectoryHTMLListPage(filePointer);
        cacheTime = -1;
      } else {
        data = getSeekableFor(filePointer);
      }
    }
	HTTPResponseHeaders headers = response.getHeaders();
    if (data == null) {
      headers.configureAsNotFound();
      response.sendResponseHeaders();
      return;
    }
	
	try {
	  headers.configureAsOK();
	  headers.guessAndSetContentType(requestedFileName);
	  Seekable seekable = data;
	  long lastModified = seekable.getLastModified();
	  long modifiedSince = request.getHeaders().getIfModifiedSinceTime();
	  long[] byteRange = request.getHeaders().extractByteRanges();
	  
	  // Unlike HEAD, a matching If-Modified-Since gets 304 even when a range is present.
	  if ((modifiedSince > 0) && (lastModified <= modifiedSince)) {
	    headers.configureAsNotModified();  
		response.sendResponseHeaders();
	  } else {
	    headers.configureCacheControlHeaders(seekable.getETag(), lastModified, cacheTime);
		long start = 0;
		long end = seekable.length();
		if (byteRange != null) {
		  if (byteRange[1] >= 0)
		    end = Math.min(byteRange[1] + 1, end);
		  start = Math.max(0, Math.min(end, byteRange[0])); 
		  headers.configureAsPartialContent();
		}
		long len = end - start;
		if (len > 0) {
		  OutputStream out;
		  // Locks the Seekable so that the seek and the reads after it stay together.
		  synchronized (seekable) {
		    seekable.seek(start);
		    int defaultMin = 10 * 1024;
		    int max = 8 * 1048576;
		    // The buffer is the length clamped to between 10 KB and 8 MB: 500 bytes gets a
		    // 10240-byte buffer, and 20 MB gets 8 MB.
		    int servedDataLimit = Math.min(max, Math.max(defaultMin, (int) Math.min(len, Integer.MAX_VALUE)));
		    byte[] buffer = new byte[servedDataLimit];
		    out = response.openOutputStream(len);
		    // Each pass asks for min(buffer, bytes left); a read of 0 or less means the source
		    // ended early and is turned into an exception.
		    for (int bs = 0; (bs = (int) Math.min(buffer.length, len)) > 0; ) {
			  int read = seekable.readData(buffer, 0, bs);
			  if (read > 0) {
			    out.write(buffer, 0, read);
			    len -= read;
			  } else {
				throw new IOException("Unexpected short data read on resource " + requestedFileName);
			  }
		    }
		  }
		  out.close();
		} else {
		  response.openOutputStream(0).close();
		}
	  }
	} catch (Exception e) {
      try {
		headers.configureAsServerError();
		response.sendResponseHeaders();
	  } catch (Exception ee) {
	  }
	} finally {
      try {
		data.dispose();
	  } catch (Exception e) {
	  }
	}
  }

  /**
   * Uploads are not supported; every POST gets 403.
   */
  protected void handlePostRequest(String requestedFileName, InetAddress ip, HTTPRequest request, HTTPResponse response) throws IOException{
    response.getHeaders().configure(HTTPResponseHeaders.HTTP_FORBIDDEN, "Forbidden");
    response.sendResponseHeaders();
  }
  
  @Override
  public void handleRequest(InetAddress ip, HTTPRequest request, HTTPResponse response) throws IOException {
	HTTPRequestHeaders requestHeaders = request.getHeaders();
	String uri = requestHeaders.getRelativeURL();
	if (!uri.startsWith(pathHead)) {
      response.getHeaders().configure(HTTPResponseHeaders.HTTP_FORBIDDEN, "Forbidden");
      response.sendResponseHeaders();
	} else {
	  uri = uri.substring(pathHead.length());
	  uri = HTTPRequestHeaders.stripQueryString(uri);
      if (requestHeaders.isGet()) {
		handleGetRequest(uri, ip, request, response);
	  } else if (requestHeaders.isHead()) {
		handleHeadRequest(uri, ip, request, response);
	  } else if (requestHeaders.isPost()) {
		handlePostRequest(uri, ip, request, response);
	  } else {
	    response.getHeaders().configure(HTTPResponseHeaders.HTTP_NOT_ALLOWED, "Method Not Allowed");
	    response.sendResponseHeaders();
	  }
    }
  }

}
