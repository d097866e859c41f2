/*
 * Serves one file from disk over HTTP through a RandomAccessFile that is opened once and shared by
 * every request. For each request, configureResponseHeaders sets the status, cache and type
 * headers. handleRequest then clips the first requested byte range to the file's current length.
 * It either streams that slice in blocks or, for HEAD, sends only its length. The modification
 * time, and the ETag built from it, are captured once at construction.
 */
package org.mivitec.http.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;

import org.mivitec.http.HTTPHeaders;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

public class LargeFileHandler extends AbstractHTTPRequestHandler {
	protected File file;
	protected RandomAccessFile raf;
	protected long lastModifiedTime;
	protected int cacheTime;
	/**
	 * Built from the modification time read at construction, e.g. a lastModified of 5000 gives
	 * "LM5000"; later edits to the file do not change it.
	 */
	protected String eTag;
	protected String contentType;
	
	public LargeFileHandler(File file) throws IOException {
		// The default cache time is 24*60*60 = 86400 seconds, one day.
		this(file, 24*60*60, HTTPHeaders.guessMIMEType(file.getName()));
	}
	
	public LargeFileHandler(File file, String contentType) throws IOException {
		this(file, 24*60*60, contentType);
	}
	
	public LargeFileHandler(File file, int cacheTime) throws IOException {
		this(file, cacheTime, HTTPHeaders.guessMIMEType(file.getName()));
	}

	public LargeFileHandler(File file, int cacheTime, String contentType) throws IOException {
		this.contentType = contentType;
		this.file = file;
		this.lastModifiedTime = file.lastModified();
		eTag = "LM" + lastModifiedTime;
		this.cacheTime = cacheTime;
		// The file stays open for the handler's lifetime; a missing or unreadable file makes the
		// constructor throw an IOException.
		raf = new RandomAccessFile(file, "r");
	}
	
	public void setCacheTimeSeconds(int cacheTime) {
		this.cacheTime = cacheTime;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	protected void configureResponseHeaders(HTTPRequestHeaders requestHeaders, HTTPResponseHeaders responseHeaders) {
		responseHeaders.configureAsOK();
		if (requestHeaders.getHeaderValue("Range", null) != null)
			responseHeaders.configureAsPartialContent();
		
		if (cacheTime > 0)
			responseHeaders.configureCacheControlHeaders(eTag, lastModifiedTime, cacheTime);
		else {
			responseHeaders.setLastModified(lastModifiedTime);
			responseHeaders.configureHeadersToPreventCaching();
		}
		
		if (contentType != null)
			responseHeaders.addHeader("Content-Type", contentType);
	}
	
	public void handleRequest(InetAddress remoteAddress, HTTPRequest request, HTTPResponse response) throws IOException {
		HTTPRequestHeaders requestHeaders = request.getHeaders();
		HTTPResponseHeaders responseHeaders = response.getHeaders();

		// add http headers..
		configureResponseHeaders(requestHeaders, responseHeaders);
		
		long writeFrom = 0;
		long writeToExclusive = raf.length();
		long[] byteRanges = request.getHeaders().extractByteRanges();
		long writeLength;
		
		if (byteRanges != null) {
			writeFrom = byteRanges[0];
			long brEnd = byteRanges[1];
			if (brEnd < 0)   // undefined "to" range
				writeToExclusive = raf.length();
			else
				writeToExclusive = Math.min(raf.length(), brEnd + 1);
			// With a 1000-byte file, range 100-199 writes bytes 100 up to 200. An open range 900-
			// (negative end) writes 900 up to 1000. A start of 5000 is clamped to 1000, so nothing
			// is written.
			writeFrom = Math.max(0, Math.min(writeFrom, writeToExclusive));
		}

		if (!request.getHeaders().isHead()) {
			writeLength = writeToExclusive - writeFrom;
			OutputStream os = response.openOutputStream(writeToExclusive - writeFrom);
			// The buffer is sized to the slice but kept between 10 KB and 8 MB; the inner min to
			// Integer.MAX_VALUE keeps the int cast from overflowing on slices over 2 GB.
			int blockSize = Math.min(8*1024*1024, Math.max(10*1024, (int) Math.min(writeLength, Integer.MAX_VALUE)));
			byte[] buffer = new byte[blockSize];
			while (true) {
				int dataLen = (int) Math.min(writeLength, buffer.length);
				if (dataLen <= 0)
					break;
				// Seek and read must run as one step because every concurrent request moves the
				// same file pointer.
				synchronized(raf) {		// ok so that multiple simult get requests dont clash!
					raf.seek(writeFrom);
					raf.readFully(buffer, 0, dataLen);
				}
				os.write(buffer, 0, dataLen);
				writeLength -= dataLen;
				writeFrom += dataLen;
			}
			os.close();
		} else {			// header test request only
			responseHeaders.addContentLengthHeaders(writeToExclusive - writeFrom, false);
			response.sendResponseHeaders();
		}
	}
}
