package org.mivitec.http;

import java.io.IOException;

/** A handler that serves static data. Useful as a convinience wrapper around static data.
 * For larger amounts of data, use LargeFileHandler.
 * 
 * @see LargeFileHandler
*/
public class StaticDataHandler implements HTTPRequestHandler {

    /** The raw binary data to return.*/
    protected byte[] rawData;
    
    /** The number of seconds to cache content on the client. */
    protected int cacheTime;
    
    /** The last time the data was modified. */
    protected long lastModifiedTime;

    /** The ETag of the static data. */
    protected String eTag;

    /** The content type. Defaults to "text/html". */
    protected String contentType;

    /** Serve static data with a ETag value to cache for 24 hours. */
    public StaticDataHandler() {
        // An empty body.
        this(new byte[0]);
    }

    /** Serve static data given the text with a ETag value to cache for 24 hours. */
    public StaticDataHandler(String data) {
        // Characters outside US-ASCII are replaced by the charset's replacement byte.
        this(data.getBytes(HTTPUtils.ASCII), 86400);
    }

    /** Serve static data given the binary data with a ETag value to cache for 24 hours. */
    public StaticDataHandler(byte[] data) {
        this(data, 86400);
    }

    /** Serve static data given the binary data with a ETag value and a caching policy. */
    public StaticDataHandler(byte[] data, int cacheTime) {
        this(data, cacheTime, null);
    }

    /** Serve static data given the binary data, caching policy, and content type. */
    public StaticDataHandler(byte[] data, int cacheTime, String contentType) {
        this.rawData = data;
        // The tag hashes the contents once. Changing the array returned by getRawBytes does not
        // update it.
        this.eTag = HTTPUtils.getUtils().createETag(this.rawData);
        if (contentType == null) {
            this.contentType = "text/html";
        } else {
            this.contentType = contentType;
        }
        this.cacheTime = cacheTime;
        // The time is truncated to whole seconds because HTTP dates carry no milliseconds. For
        // example, 12345 ms becomes 12000, which lets the <= test below succeed against a parsed
        // If-Modified-Since.
        this.lastModifiedTime = ((System.currentTimeMillis() / 1000) * 1000);
    }

    /** Set the last modification time. */
    public void setLastModificationTime(long t) {
        // Truncated for the same reason as in the constructor.
        this.lastModifiedTime = (t / 1000) * 1000;
    }

    /** Set the cache time for this handler, in seconds. */
    public void setCacheTimeSeconds(int secs) {
        this.cacheTime = secs;
    }

    /** Get the cache time for this handler, in seconds. */
    public int getCacheTimeSeconds() {
        return this.cacheTime;
    }

    /** Get the content type for this handler.*/
    public String getContentType() {
        return this.contentType;
    }

    /** Set the content type for this handler.*/
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Get the raw data for this handler. */
    public byte[] getRawBytes() {
        // Returns the internal array itself, so writes to it change what is served.
        return this.rawData;
    }

    /** A helper method to configure the response headers.  */
    protected void configureResponseHeaders(HTTPInputStream request, HTTPOutputStream response) {
        // OK is set first and then replaced by partial content when a Range parses.
        response.configureAsOK();
        if (HTTPUtils.extractByteRanges(request.getHeaders().getHeader("Range", null)) != null) {
            response.configureAsPartialContent();
        }

        if (this.cacheTime > 0) {
            response.configureCacheControl(this.eTag, this.lastModifiedTime, this.cacheTime);
        } else {
            response.setLastModified(this.lastModifiedTime);
            response.configureToPreventCaching();
        }

        //set the content type.
        if (this.contentType != null) response.setContentType(this.contentType);
    }

    /** Check to see if we can omit responding with this data. */
    protected boolean checkNotModified(HTTPInputStream request, HTTPOutputStream response) {

        //check to see if the data has been modified since the last fetch. If it has not, return not modified
        //and finish the request.
        long iff = request.getIfModifiedSinceTime();
        // A negative value skips the comparison.
        if (iff >= 0) {
            // An equal time counts as unmodified, which relies on the whole-second truncation.
            if (this.lastModifiedTime <= iff) {
                //check to see if there is a Range header.  If so, then do not return "not modified"
                if (request.getHeaders().getHeader("Range", null) != null) return false;

                //the client can keep using its cached copy.
                response.configureAsNotModified();

                //set the content type.
                if (contentType != null) response.setContentType(this.contentType);
                return true;
            }
        }
        return false;
    }

    /** Handle reading in static content. */
    public boolean handleRequest(String path, HTTPInputStream request, HTTPOutputStream response) throws IOException {

        if (checkNotModified(request, response)) {
            if (request.isHead()) response.sendHeaders(rawData.length);
            else response.sendHeaders();
            return true;
        }

        configureResponseHeaders(request, response);

        long sOffset = 0;
        // Offsets stay within rawData.length, so the int casts below cannot overflow.
        long len = rawData.length;

        //is the range header set?
        long[] ranges = HTTPUtils.extractByteRanges(request.getHeaders().getHeader("Range", null));
        if (ranges != null) {
            sOffset = ranges[0];
            long endByte = ranges[1];
            if (endByte < 0) {
                len = rawData.length;
            } else {
                // The inclusive end byte is clamped to the data length.
                len = Math.min(rawData.length, endByte + 1);
            }
            // A start past the end gives an empty body rather than a negative length.
            if (sOffset > len) {
                sOffset = len;
            }
        }

        if (request.isHead()) {
            response.setContentLengthHeaders(len - sOffset, false);
            response.sendHeaders();
        } else {
            response.sendContent(rawData, (int) sOffset, (int) (len - sOffset));
        }
        return true;
    }
    
}
