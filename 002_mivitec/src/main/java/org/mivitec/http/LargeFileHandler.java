package org.mivitec.http;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A handler that serves static files.  This class is usually not utilized directly, but
 * can provide examples for writing your own handlers.
 * 
 * @see StaticDataHandler
*/
public class LargeFileHandler implements HTTPRequestHandler {
    
    /** The actual file.*/
    protected File file;
    
    /** The number of seconds to cache content on the client. */
    protected int cacheTime;
    
    /** An open random access file. */
    protected RandomAccessFile raf;

    /** The last time the data was modified. */
    protected long lastModifiedTime;

    /** The ETag of the static data. */
    protected String eTag;

    /** The content type. */
    protected String contentType;

    /** Serve the given file with a ETag value to cache locally for 24 hours. The MIME
     * type is auto-detected from the filename.*/
    public LargeFileHandler(File file) throws IOException {
        // 86400 seconds is 24 hours.
        this(file, 86400, HTTPUtils.guessMIMEType(file.getName()));
    }

    /** Serve the given file with the given MIME type and a ETag value to cache locally for 24 hours. */
    public LargeFileHandler(File file, String contentType) throws IOException {
        this(file, 86400, contentType);
    }

    /** Serve the given file with the given cache time and a ETag value to cache locally. The MIME
     * type is auto-detected from the filename.*/
    public LargeFileHandler(File file, int ctimeInSecs) throws IOException {
        this(file, ctimeInSecs, HTTPUtils.guessMIMEType(file.getName()));
    }

    /** Serve the given file with the given MIME type, a ETag value, and caching policy. */
    public LargeFileHandler(File file, int ctimeInSecs, String contentType) throws IOException {
        this.contentType = contentType;
        this.file = file;
        // The ETag derives from the modification time, not the contents. Both are captured once
        // here, so later edits to the file do not change them.
        this.lastModifiedTime = file.lastModified();
        this.eTag = "LM" + lastModifiedTime;
        this.cacheTime = ctimeInSecs;

        //open the file for reading
        this.raf = new RandomAccessFile(file, "r");
    }

    /** Set the cache time in seconds for this content. Useful values are 0, 60, 24*60*60 (1 day), and 30*24*60*60 (30 days). 
     * A value of zero will prevent any caching from occuring.
     * */
    public void setCacheTimeSeconds(int secs) {
        this.cacheTime = secs;
    }

    /** Set the content type for this handler.*/
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** A helper method to configure the response headers.  */
    protected void configureResponseHeaders(HTTPInputStream request, HTTPOutputStream response) {
        // Any parseable Range sets the partial-content status. A suffix or malformed range returns
        // null and gets a plain 200.
        if (HTTPUtils.extractByteRanges(request.getHeaders().getHeader("Range", null)) != null) {
            response.configureAsPartialContent();
        } else {
            response.configureAsOK();
        }

        // A zero or negative cacheTime disables caching.
        if (this.cacheTime > 0) {
            response.configureCacheControl(this.eTag, this.lastModifiedTime, this.cacheTime);
        } else {
            response.setLastModified(this.lastModifiedTime);
            response.configureToPreventCaching();
        }

        //set the content type.

        if (this.contentType != null) {
            response.setContentType(this.contentType);
        }
    }

    /** Handle reading in large static content. */
    public boolean handleRequest(String path, HTTPInputStream request, HTTPOutputStream response) throws IOException {
        configureResponseHeaders(request, response);

        long sOffset = 0;
        // The length is read per request, so growth of the file is picked up.
        long len = raf.length();

        //is the range header set?
        long[] ranges = HTTPUtils.extractByteRanges(request.getHeaders().getHeader("Range", null));
        if (ranges != null) {
            sOffset = ranges[0];
            long endByte = ranges[1];
            if (endByte < 0) {
                len = raf.length();
            } else {
                // The end byte is inclusive, hence +1, and it is clamped to the file length. For
                // example, "bytes=0-99" on a 50-byte file gives len 50.
                len = Math.min(raf.length(), endByte + 1);
            }
            // A start past the end yields a zero-length body instead of a negative length.
            if (sOffset > len) {
                sOffset = len;
            }

        }
        if (!request.isHead()) {
            long todo = len - sOffset;
            response.configureForFixedLengthContent(len - sOffset);

            //send the data in chunks, with a buffer between 10KB and 8MB.
            byte[] chunkBuffer = new byte[Math.min(1024 * 1024 * 8, Math.max(10 * 1024, (int) Math.min(todo, Integer.MAX_VALUE)))];
            while (true) {
                int size = (int) Math.min(todo, chunkBuffer.length);
                if (size <= 0) {
                    break;
                }
                // Seek and read must happen as one unit because concurrent requests share this
                // single file pointer.
                synchronized (this.raf) {
                    raf.seek(sOffset);
                    raf.readFully(chunkBuffer, 0, size);
                }

                response.write(chunkBuffer, 0, size);
                todo -= size;
                sOffset += size;
            }
            response.close();
        } else {
            //do not bother reading the data if all we required is the HEAD.
            response.setContentLengthHeaders(len - sOffset, false);
            response.sendHeaders();
        }
        return true;
    }
    
}
