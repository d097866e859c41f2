/*
 * Serves a fixed byte array held in memory, either passed in or loaded from a resource at
 * construction. If the client's If-Modified-Since time is not older than the handler's creation
 * time, handleRequest sends only the not-modified headers. Otherwise it sets status, cache and
 * type headers and sends the first requested byte range, or only its length for HEAD.
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

import org.mivitec.http.HTTPHeaders;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

/** Simple handler request that serves up raw data */
public class StaticDataHandler extends AbstractHTTPRequestHandler {
	protected byte[] rawData;
	protected int cacheTime;
	protected long lastModifiedTime;
	protected String eTag;
	protected String contentType;

	public StaticDataHandler() {
		this(new byte[0]);
	}

	public StaticDataHandler(byte[] rawData) {
		this(rawData, 24*60*60); // 1 day
	}
	
	public StaticDataHandler(byte[] rawData, int cacheTime) {
		this(rawData, cacheTime, null);
	}
	
	public StaticDataHandler(byte[] rawData, int cacheTime, String contentType) {
		// Rounded down to whole seconds, e.g. 1234567 ms becomes 1234000, because HTTP dates carry
		// no milliseconds and an echoed If-Modified-Since would otherwise compare as older.
		this.lastModifiedTime = (System.currentTimeMillis()/1000) * 1000;
		this.rawData = rawData;
		this.cacheTime = cacheTime;

		// Raw byte data defaults to HTML; the resource constructors instead guess the type from
		// the resource name.
		if (contentType == null)
			this.contentType = "text/html";
		else 
			this.contentType = contentType;
	}
	
	public StaticDataHandler(String fileResourceName) throws IOException {
		this(fileResourceName, 24*60*60); // 1 day
	}

	public StaticDataHandler(String fileResourceName, int cacheTime) throws IOException {
		this(fileResourceName, cacheTime, null);
	}
	
	public StaticDataHandler(String fileResourceName, int cacheTime, String contentType) throws IOException {
		rawData = loadDataFromResource(fileResourceName);
		// The ETag is computed from the loaded bytes.
		eTag = HTTPHeaders.createETag(rawData);
		
		if (contentType == null)
			this.contentType = HTTPHeaders.guessMIMEType(fileResourceName);
		else 
			this.contentType = contentType;
		
		this.lastModifiedTime = (System.currentTimeMillis()/1000) * 1000;
		this.cacheTime = cacheTime;
	}

	public void setCacheTimeSeconds(int cacheTime) {
		this.cacheTime = cacheTime;
	}

	public int getCacheTimeSeconds() {
		return cacheTime;
	}
	
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getRawBytes() {
		// Returns the held array itself, so changes made through it show up in later responses.
		return rawData;
	}
	
	protected void configureResponseHeaders(HTTPRequestHeaders requestHeaders, HTTPResponseHeaders responseHeaders) {
		responseHeaders.configureAsOK();
		if (requestHeaders.getHeaderValue("Range", null) != null)
			responseHeaders.configureAsPartialContent();
		
		if (cacheTime > 0) {
			responseHeaders.configureCacheControlHeaders(eTag, lastModifiedTime, cacheTime);
		} else {
			responseHeaders.setLastModified(lastModifiedTime);
			responseHeaders.configureHeadersToPreventCaching();
		}
		
		if (contentType != null)
			responseHeaders.addHeader("Content-Type", contentType);
	}
	
	protected boolean checkNotModified(HTTPRequestHeaders requestHeaders, HTTPResponseHeaders responseHeaders) {
		// Only a non-negative time is compared; a negative one skips the check.
		long ifModTime = requestHeaders.getIfModifiedSinceTime();
		
		if (ifModTime >= 0 && lastModifiedTime <= ifModTime) {
			// Range requests always get the body, never the not-modified answer.
			if (requestHeaders.getHeaderValue("Range", null) != null) {
				return false;
			}
		
			responseHeaders.configureAsOK();
			responseHeaders.configureAsNotModified();
			if (contentType != null)
				responseHeaders.addHeader("Content-Type", contentType);
			return true;
		}
		return false;
	}

	public void handleRequest(InetAddress remoteAddress, HTTPRequest request, HTTPResponse response) throws IOException {
		HTTPResponseHeaders responseHeaders = response.getHeaders();
		HTTPRequestHeaders requestHeaders = request.getHeaders();
		if (checkNotModified(requestHeaders, responseHeaders)) {
			response.sendResponseHeaders();
			return;
		}
		
		configureResponseHeaders(requestHeaders, responseHeaders);

		long writeFrom = 0;
		long writeToExclusive = rawData.length;
		long[] byteRanges = requestHeaders.extractByteRanges();
		
		if (byteRanges != null) {
			writeFrom = byteRanges[0];
			long brEnd = byteRanges[1];
			
			// undefined "to" range
			if (brEnd < 0) {
				writeToExclusive = rawData.length;
			} else {
				writeToExclusive = Math.min(rawData.length, brEnd + 1);
			}
			// With 50 bytes of data, range 10-19 sends 10 bytes from offset 10, 40- sends the last
			// 10, and a start past the end sends nothing.
			writeFrom = Math.max(0, Math.min(writeFrom, writeToExclusive));
		}

		if (request.getHeaders().isHead()) { // header test request only
			responseHeaders.addContentLengthHeaders(writeToExclusive - writeFrom, false);
			response.sendResponseHeaders();
		} else {
			// The int casts are exact because both bounds lie within rawData.length.
			response.sendResponse(rawData, (int) writeFrom, (int) (writeToExclusive - writeFrom));
		}
	}
}
