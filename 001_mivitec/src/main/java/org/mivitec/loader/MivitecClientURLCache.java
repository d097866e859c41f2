/*
 * A ResponseCache that keeps GET response bodies as .nch temp files in cacheDir, indexed in an
 * access-ordered map. put checks the response headers and hands back a ClientCacheRequest whose
 * CacheOutputStream counts bytes against maxSize, evicting the least recently used entries as
 * needed. An entry joins the index only when its stream closes. get builds a lookup key from the
 * URI and request headers and serves the file through ClientCacheResponse. Entries expire after 30
 * minutes without access.
 */
package org.mivitec.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Simple disk-backed response cache for the client.
 */
public class MivitecClientURLCache extends java.net.ResponseCache {
	/**
	 * Limits: 65,536 entries, 1,800,000 ms idle lifetime, and 536,870,912 bytes (512 MiB) of
	 * bodies.
	 */
	public static final int MAX_CACHE_COUNT = 64 * 1024;
	public static final long DEFAULT_CACHE_TIME = 1000L * 60L * 30L;
	public static final long MAX_CACHE_SIZE = 1024L * 1024L * 512L;
	
	private File cacheDir;
	/**
	 * Access order is on, so iteration starts at the least recently read or written entry, which
	 * is what eviction relies on.
	 */
	private LinkedHashMap index;
	private volatile long maxSize;
	/**
	 * Bytes reserved by writes so far. checkSpace raises it and delete lowers it.
	 */
	private volatile long currentSize;

	public MivitecClientURLCache(File cacheDir) {
		this(cacheDir, MAX_CACHE_SIZE);
	}
	
	public MivitecClientURLCache(File cacheDir, long maxCacheSize) {
		this.maxSize = maxCacheSize;
		this.cacheDir = cacheDir;
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		clearCache();
	}
	
	/**
	 * Deletes only .nch files; if the directory cannot be listed, the exception is caught. Size
	 * and index restart from empty.
	 */
	public synchronized void clearCache() {
		try {
			// First delete any cached files
			File files[] = cacheDir.listFiles();
			for (int i = 0; i < files.length; ++i) {
				if (files[i].getName().endsWith(".nch")) files[i].delete();
			}
		} catch (Exception e) { }
		currentSize = 0;
		// Initial capacity 1024, load factor 0.8, and true for access order.
		index = new LinkedHashMap(1024, (float).8, true);
	}
	
	//--------------------------
	// Check for an already cached item
	public synchronized CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
		// Only GET requests are answered from the cache.
		if (!method.equalsIgnoreCase("get")) return null;
		// Sorting header names makes the key independent of the order the headers arrive in.
		TreeMap t = new TreeMap();
		t.putAll(headers);
		StringBuffer buff = new StringBuffer(uri.toString());
		for (Object o : t.keySet()) {
			String key = o.toString();

			// Skip hop-by-hop headers
			if (key.equals("Connection") || key.equals("Keep-Alive") || key.equals("Proxy-Authenticate") || key.equals("Proxy-Authorization") || key.equals("TE") || key.equals("Trailers") || key.equals("Transfer-Encoding")
					|| key.equals("Upgrade")) continue;
			// A "bytes" header name marks a range request, which is never served from the cache.
			if (key.equals("bytes")) return null;
			
			// For example, an Accept header adds "Accept:::" and its values to the key.
			buff.append(key + ":::");
			List vals = (List)t.get(key);
			for (int i = 0; i < vals.size(); ++i) {
				String v = (String)vals.get(i);
				if (v.indexOf("no-cache") >= 0) return null;
				buff.append(v);
			}
		}
		CacheEntry entry = null;
		// Locking the index also guards isStale, which updates or removes the entry.
		synchronized (index) {
			entry = (CacheEntry)index.get(buff.toString());
			if (entry == null) return null;
			// Entries not accessed for 30 minutes are dropped
			if (entry.isStale()) return null;
		}
		return (new ClientCacheResponse(entry));
	}
	
	// --------------------------------
	// Store an item in the cache
	public synchronized CacheRequest put(URI uri, URLConnection conn) {
		// When the entry count is at the limit, up to ten oldest entries are evicted. Any
		// exception, including refusals from ClientCacheRequest, makes put return null so the
		// response is not cached.
		try {
			for (int i = 0; i < 10; ++i) {
				if (index.size() < MAX_CACHE_COUNT) return new ClientCacheRequest(uri, conn);
				else removeOldestCacheEntry();
			}
			throw new IOException("No Cache Space");
		} catch (Exception e) {
		}
		return null;
	}

	class CacheEntry {
		URI uri;
		TreeMap<String, List<String>> headers;
		String indexKey;
		File cacheFile;
		long lastAccessed;	// For finding stale entries
		long created;
		
		/**
		 * The backing file is created at once and marked for deletion when the VM exits.
		 */
		public CacheEntry(URI uri, TreeMap<String, List<String>> headers) throws IOException {
			this.uri = uri;
			this.headers = headers;
			cacheFile = File.createTempFile("Mivitec", ".nch", cacheDir);
			cacheFile.deleteOnExit();
			
			// Cache lookup indexed just by uri: get() adds the request's own headers, so only plain requests hit
			indexKey = uri.toString();
			created = System.currentTimeMillis();
			lastAccessed = created;
		}
		
		// Requires locking on index
		public boolean isStale() {
			long now = System.currentTimeMillis();
			if ( (now - lastAccessed) < DEFAULT_CACHE_TIME) {
				lastAccessed = now;
				return false;
			}
			delete();
			return true;
		}
		
		/**
		 * Removes the entry from the index and subtracts the file's length from currentSize before
		 * deleting the file.
		 */
		public void delete() {
			synchronized (index) { index.remove(indexKey); }
			File oldFile = this.cacheFile;
			this.cacheFile = null;		// So the file is only deleted once
			if (oldFile != null) {
				currentSize -= oldFile.length();
				try { oldFile.delete(); } catch (Exception e) { }
			}
		}
	}
	
	/**
	 * The first key in access order is the least recently used entry.
	 */
	private void removeOldestCacheEntry() {
		synchronized (index) {
			Iterator i = index.keySet().iterator();
			String key = (String)i.next();
			if (key == null)
				return;
			((CacheEntry)index.get(key)).delete();
		}
	}
	
	
	 class CacheOutputStream extends OutputStream {
		private CacheEntry entry;
		private FileOutputStream target;
		
		CacheOutputStream(CacheEntry entry) throws IOException {
			this.entry = entry;
			this.target = new FileOutputStream(entry.cacheFile);
		}
		
		//------------
		public void close() throws IOException {
			// The entry becomes visible to get only after the body is fully written and closed, so
			// a partial body is never served.
			target.close();
			synchronized (index) { index.put(entry.indexKey, entry); }
		}
		
		/**
		 * Reserves space before each write, evicting up to ten oldest entries. For example, with
		 * 100 bytes free, a 200-byte write evicts until it fits or ten tries pass, and then the
		 * IOException fails the write.
		 */
		private void checkSpace(int requested) throws IOException {
			for (int i = 0; i < 10; ++i) {
				if (requested + currentSize < maxSize) {
					currentSize += requested;
					return;
				}
				removeOldestCacheEntry();
			}
			// If it won't fit in the cache then don't even bother trying
			throw new IOException("No Cache Space");
		}
		
		public void flush() throws IOException { target.flush(); }
		public void write(byte[] b) throws IOException {
			if (b == null) return;
			checkSpace(b.length);
			target.write(b);
		}
		public void write(byte[] b, int off, int len) throws IOException {
			if (b == null) return;
			// Counts only the bytes actually in range.
			checkSpace(Math.min(b.length - off, len));
			target.write(b, off, len);
		}
		public void write(int chr) throws IOException {
			checkSpace(1);
			target.write(chr);
		}
	}

	
	//--------------------------------------------------------------------
	// Trying to cache
	public class ClientCacheRequest extends CacheRequest {
		private CacheEntry entry;

		ClientCacheRequest(URI uri, URLConnection conn) throws Exception {
			// See if we can cache it
			TreeMap headers = new TreeMap();
			// Index 0 is the status line, whose key is null. It is stored under "", and the loop
			// ends at the first null key after that.
			for (int i = 0;; ++i) { 
				String key = conn.getHeaderFieldKey(i);
				if (key == null && i > 0) break;
				if (key == null) key = ""; // the status line, which sorts first
				// Skip hop-by-hop headers
				if (key.equals("Connection") || key.equals("Keep-Alive") || key.equals("Proxy-Authenticate") || key.equals("Proxy-Authorization") || key.equals("TE") || key.equals("Trailers") || key.equals("Transfer-Encoding")
						|| key.equals("Upgrade")) continue;
				// A "bytes" header name marks a range response, and the exception makes put
				// decline it.
				if (key.equals("bytes")) throw new Exception("Won't cache range requests");
				String val = conn.getHeaderField(i);
				// Any header value containing no-cache makes put decline the response.
				if (val.indexOf("no-cache") >= 0) throw new Exception("No-Cache");
				List l = (List)headers.get(key);
				if (l == null) headers.put(key, l = new ArrayList());
				l.add(val);
			}
			entry = new CacheEntry(uri, headers);	
		}
		
		/**
		 * Aborting removes the partly written file and releases its counted size.
		 */
		public void abort() { entry.delete(); }
		public OutputStream getBody() throws IOException { return new CacheOutputStream(entry); }
	}
	
	//------------------------------------------------------------
	// Has a compatible entry in the cache

	public class ClientCacheResponse extends CacheResponse {
		CacheEntry entry;
		
		ClientCacheResponse(CacheEntry entry) {
			this.entry = entry;
		}
		
		/**
		 * Each call opens a new stream on the entry's file.
		 */
		public InputStream getBody() throws IOException { return new FileInputStream(entry.cacheFile); }

		public Map<String,List<String>> getHeaders() throws IOException {
			// Returns a new map so callers cannot reorder or add to the stored header map.
			TreeMap t = new TreeMap();
			t.putAll(entry.headers);
			return t;
		}
	}
}
