package org.mivitec.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * HTTP output stream encapsulates transfer of HTTP headers and response content
 * to the client.
 */
public class HTTPOutputStream extends OutputStream
{
    // OK
    public static final int HTTP_OK = 200;
    
    // OK (Partial content)
    public static final int HTTP_PARTIAL_CONTENT = 206;
    
    // Client should contiune with request
    public static final int HTTP_CONTINUE = 100;
    
    // Request succeeded, no entity body returned
    public static final int HTTP_NO_CONTENT = 204;
    
    // Location of response (to be found by client)
    public static final int HTTP_SEE_OTHER = 303;
    
    // Document not modified.
    public static final int HTTP_NOT_MODIFIED = 304;
    
    // File not found
    public static final int HTTP_NOT_FOUND = 404;

    // Access forbidden
    public static final int HTTP_FORBIDDEN = 403;

    // Request to large!
    public static final int HTTP_TOO_LARGE = 413;
    
    // Request method not allowed
    public static final int HTTP_NOT_ALLOWED = 405;
    
    // Internal server error
    public static final int HTTP_SERVER_ERROR = 500;
    
    // Service not available
    public static final int HTTP_SERVICE_UNAVAILABLE = 503;
    
    // Gateway/Proxy timeout
    public static final int HTTP_GATEWAY_TIMEOUT = 504;
    

    // Write 100 Continue to alert client for data send request.
    private static final String CONTINUE_LINE =
        "HTTP/1.1 100 Continue";
    
    private OutputStream contentStream;
    private boolean headersSent;
    private boolean contentSent;
    private HTTPHeaders headers;
    private OutputStream dest;
    private byte[] headerBuffer;
    private int pos;
    private InetAddress clientAddress;
    private boolean isSecure;
    private boolean isResponseToHeadRequest;
    
    /**
     * Constructor
     * @param secure <code>true</code> iff accessed over SSL
     * @param addr the client's IP address.
     * @param dest the output stream to send HTTP headers, if not
     *     <code>null</code> to deliver the content.
     */
    public HTTPOutputStream(boolean secure, InetAddress addr,
            OutputStream dest)
    {
        this(secure, addr, dest, 128 * 1024);
    }

    /**
     * Constructor
     * @param secure <code>true</code> iff accessed over SSL
     * @param addr the client's IP address.
     * @param dest the output stream to send HTTP headers, if not
     *     <code>null</code> to deliver the content.
     * @param initHeaderSize intial size of the byte buffer used to
     *    contruct the HTTP header content.
     */
    public HTTPOutputStream(boolean secure, InetAddress addr,
            OutputStream dest, int initHeaderSize)
    {
        this.dest = dest;
        this.isSecure = secure;
        this.clientAddress = addr;
        this.isResponseToHeadRequest = false;
        this.headers = new HTTPHeaders();
        this.contentStream = null;
        this.pos = 0;
        this.contentSent = false;
        this.headersSent = false;
        this.headerBuffer = new byte[initHeaderSize];
    }

    /**
     * @return <code>true</code> after user has made secure HTTPS connection.
     */
    public boolean isSecure()
    {
        return isSecure;
    }

    /**
     * @return the IP address of client making HTTP(S) request.
     */
    public InetAddress getClientAddress()
    {
        return clientAddress;
    }
    
    /*------------------------------------------------------------------------
     * Methods to help manage request headers
     *------------------------------------------------------------------------*/
    
    /**
     * @return the object managing the HTTP header content.
     */
    public HTTPHeaders getHeaders()
    {
        return headers;
    }
    
    /**
     * Clear all headers, without sending anything back to the client.
     */
    public void clearHeaders()
    {
        headers.clear();
    }
    
    /**
     * @return <code>true</code> after headrs have been sent.
     */
    public boolean headersSent()
    {
        return headersSent;
    }
    
    /**
     * @return <code>true</code> if content has started to be sent.
     */
    public boolean contentSendStarted()
    {
        return contentSent;
    }
    
    /**
     * @return <code>true</code> iff response for head request
     */
    public boolean isResponseToHeadRequest()
    {
        return isResponseToHeadRequest;
    }
    
    /**
     * Set whether response content will be sent to client. The content is not
     * sent if the client has sent a head request.
     */
    public void setResponseToHeadRequest(boolean toHead)
    {
        this.isResponseToHeadRequest = toHead;
    }
    
    /**
     * Print a string of text to the header.
     * @param text the text to print.
     * @throw IOException if the header buffer is unexpectedly filled before
     * being sent.
     */
    private void printToHeader(String text) throws IOException
    {
        // Each char is cast to a byte, so only its low 8 bits are kept. The buffer never grows, so
        // the whole header block must fit in the size given to the constructor.
        int len = text.length();
        for(int i=0;i<len;i++)
            headerBuffer[pos++] = (byte)text.charAt(i);
    }
    
    /**
     * Print the headers to the outpur stream.
     * @throw IOException if the header buffer is unexpectedly filled before
     * being sent.
     */
    private void printHeaders() throws IOException
    {
        // Restarting at zero means each call overwrites the buffer from the start, so a 100
        // Continue line written earlier leaves nothing behind.
        pos = 0;
        printToHeader(headers.getMainLine());
        printToHeader("\r\n");
        // The cast relies on the header map holding String keys and values; any other type fails
        // with a ClassCastException while the headers are being built.
        for(Map.Entry e : (Set<Map.Entry>) headers.getHeaderMap().entrySet()) {
            printToHeader((String) e.getKey());
            printToHeader(": ");
            printToHeader((String) e.getValue());
            printToHeader("\r\n");
        }
        printToHeader("\r\n");
        // headersSent is set before the write, so it is true even if writing to dest throws.
        // Nothing is flushed here; the caller's content path flushes.
        headersSent = true;
        // Write buffer
        dest.write(headerBuffer, 0, pos);
    }
    
    /*------------------------------------------------------------------------
     * Methods to help with responding to 100-continue header.
     *------------------------------------------------------------------------*/

    /**
     * Send response that tells client to send data.
     */
    public void sendContinueResponse() throws IOException
    {
        // This interim response reuses the header buffer but leaves headersSent false, so the
        // final status line and headers can still be sent afterwards.
        pos = 0;
        printToHeader(CONTINUE_LINE);
        printToHeader("\r\n");
        printToHeader("\r\n");
        dest.write(headerBuffer, 0, pos);
        // Flushed at once so the client receives the interim response before it starts sending the
        // request body.
        dest.flush();
    }


    /*------------------------------------------------------------------------
     * Methods to help manage the HTTP headers
     *------------------------------------------------------------------------*/
       
    /**
     * @return <code>true</code> iff the response main line indicates
     * HTTP 1.1
     */
    public boolean isHTTP11()
    {
        return headers.getMainLine().startsWith("HTTP/1.1");
    }
    
    /**
     * Set response headers to indicate we are faking as an
     * HTTP/1.0 server.
     */
    public void convertToHTTP10()
    {
        if(!isHTTP11()) return;
        // Change the version
        String line = headers.getMainLine();
        // "HTTP/1.1" is 8 characters, so "HTTP/1.1 200 OK" becomes "HTTP/1.0 200 OK".
        headers.setMainLine("HTTP/1.0" + line.substring(8));
        // Delete chunked transfer encoding
        headers.deleteHeader("Transfer-Encoding");
    }
    
    /**
     * Set default date and keep-alive headers.
     */
    public void addDefaultHeaders()
    {
        HTTPUtils utils = HTTPUtils.getUtils();
        headers.setHeader("Date", utils.formatHTTPDate());
        headers.setHeader("Connection", "keep-alive");
    }

    /**
     * Set default date and keep-alive headers.
     * @param contentType the value for the 'Content-Type' header
     */
    public void addDefaultHeaders(String contentType)
    {
        addDefaultHeaders();
        headers.setHeader("Content-Type", contentType);
    }
    
    /**
     * Set the Content-Type header. Does not replace default date and
     * connection headers.
     * @param contentType the value for the 'Content-Type' header
     */
    public void setContentType(String contentType)
    {
        headers.setHeader("Content-Type", contentType);
    }
    
    /**
     * Set the Content-Type header depending on content file name. Does not
     * replace default date and connection headers.
     * @param fileName content type is calculated according to file extension.
     */
    public void guessAndSetContentType(String fileName)
    {
        headers.setHeader("Content-Type", HTTPUtils.guessMIMEType(fileName));
    }
    
    /**
     * Set the default value headers (date and connection status) and set
     * content type header according to the file name. The user must still set
     * the Content-Length or Transfer-Encoding to get the client to start
     * reading content.
     */
    public void addDefaultHeadersAndGuessMimeType(String fileName)
    {
        addDefaultHeaders(HTTPUtils.guessMIMEType(fileName));
    }

    /**
     * Set either the content length or transfer encoding headers.
     * @param length the length of content to send, or ignored if
     *    transfer encoding is set to chunked.
     * @param chunked <code>true</code> iff chunked transfer
     *    is being used.
     */
    public void addContentLengthHeaders(long length, boolean chunked)
    {
        if(chunked) 
            headers.setHeader("Transfer-Encoding", "Chunked");
        else if(length >= 0)
            headers.setHeader("Content-Length", String.valueOf(length));
    }

    /*------------------------------------------------------------------------
     * Methods to help send simple, no-content responses.
     *------------------------------------------------------------------------*/
        
    /**
     * Standard OK message.
     */
    public void configureAsOK()
    {
        configure(HTTPOutputStream.HTTP_OK, "OK");
    }

    /**
     * Partial content message.
     */
    public void configureAsPartialContent()
    {
        configure(HTTPOutputStream.HTTP_PARTIAL_CONTENT, "Partial Content");
    }

    /**
     * File not found.
     */
    public void configureAsNotFound()
    {
        configure(HTTPOutputStream.HTTP_NOT_FOUND, "Not Found",
                new String[]{"Content-Length"}, new String[]{"0"});
    }

    /**
     * System unavailable.
     */
    public void configureAsUnavailable()
    {
        configure(HTTPOutputStream.HTTP_SERVICE_UNAVAILABLE,
                "Service Unavailable",
                new String[]{"Content-Length"}, new String[]{"0"});
    }

    /**
     * Internal server error.
     */
    public void configureAsServerError()
    {
        configure(HTTPOutputStream.HTTP_SERVER_ERROR,
                "Internal Server Error",
                new String[]{"Content-Length"}, new String[]{"0"});
    }

    
    /**
     * Redirect client to new URL.
     */
    public void configureAsRedirect(String location)
    {
        configure(HTTPOutputStream.HTTP_SEE_OTHER, "See Other",
                new String[]{"Location", "Content-Length"},
                new String[]{location, "0"});
    }

    /**
     * No content for the URL requested.
     */
    public void configureAsNoContent()
    {
        configure(HTTPOutputStream.HTTP_NO_CONTENT, "No Content",
                new String[]{"Content-Length"}, new String[]{"0"});
    }

    /**
     * Too large a request, etc.
     */
    public void configureAsTooLarge()
    {
        configure(HTTPOutputStream.HTTP_TOO_LARGE,
                "Request Entity Too Large",
                new String[]{"Content-Length"}, new String[]{"0"});
    }

    /**
     * The content has NOT been modified - used to tell
     * client to use cached version.
     */
    public void configureAsNotModified()
    {
        configure(HTTPOutputStream.HTTP_NOT_MODIFIED, "Not Modified",
                new String[]{"Content-Length"}, new String[]{"0"});
    }

    /**
     * Set proper first and last (date) headers.
     */
    public void configure(int code, String message)
    {
        configure(code, message, null, null);
    }

    /**
     * Set proper first and last (date) headers.
     */
    public void configure(int code, String message,
            String[] headerNames, String[] headerValues)
    {
        headers.setMainLine("HTTP/1.1 "+code+" "+message);
        addDefaultHeaders();
        headers.setHeaders(headerNames, headerValues);
    }
    
    // ----------------------------------------------------
    // Methods to set caching policy for content
    // ---------------------------------------------------
    
   
    /**
     * Set the 'Last-Modified' header.
     * @param lastModDate the date header, if any.
     */
    public void setLastModified(Date lastModDate)
    {
        setLastModified(lastModDate.getTime());
    }

    /**
     * Set the 'Last-Modified' header.
     * @param lastModDate the date header, if any.
     */
    public void setLastModified(long lastModDate)
    {
        if(lastModDate >= 0) {
            HTTPUtils utils = HTTPUtils.getUtils();
            headers.setHeader("Last-Modified",
                    utils.formatHTTPDate(lastModDate));
        }
    }
  
    /**
     * Set the 'Connection' header to value 'close'.
     */
    public void setConnectionClose()
    {
        headers.setConnectionClose();
    }
    
    // ----------------------------------------------------
    // Methods to set caching policy for content
    // ---------------------------------------------------
    
    /**
     * Supply header values to prevent caching.
     * This method uses the '<code>no-store</code>' value
     * as well as a zero '<code>max-age</code>'.
     * @see #configureCacheControl(String, long, int)
     */
    public void configureToPreventCaching()
    {
        headers.setHeader("Cache-Control",
            "no-cache, no-store, max-age=0, must-revalidate");
        headers.setHeader("Expires", "Sat, 01 Jan 2000 00:00:00 GMT");
    }
    
    /**
     * Set cache control without an etag.
     * @see #configureCacheControl(String, long, int)
     */
    public void configureCacheControl(int maxAgeSecs)
    {
        configureCacheControl((String)null, maxAgeSecs);
    }

    /**
     * Set the various cache control headers.
     * @see #configureCacheControl(String, long, int)
     */
    public void configureCacheControl(byte[] content, int maxAgeSecs)
    {
        String etag = HTTPUtils.getUtils().createETag(content);
        configureCacheControl(etag, maxAgeSecs);
    }

    /**
     * Set the various cache control headers.
     * @see #configureCacheControl(String, long, int)
     */
    public void configureCacheControl(String etag, int maxAgeSecs)
    {
        configureCacheControl(etag, System.currentTimeMillis(), maxAgeSecs);
    }

    /**
     * Set the various cache control headers.
     * @see #configureCacheControl(String, long, int)
     */
    public void configureCacheControl(byte[] content,
            long lastModified, int maxAgeSecs)
    {
        String etag = HTTPUtils.getUtils().createETag(content);
        configureCacheControl(etag, lastModified, maxAgeSecs);
    }

    /**
     * Set the various cache control headers.
     * The actual header values are as follow:
     * <pre>
     *   Last-Modified: [format date]
     *   Cache-Control: max-age=[maxAgeSecs], must-revalidate
     *   ETag: [etag]
     * </pre>
     * @param etag the etag to use.
     * @param lastMod the modification date (in ms) for the URL.
     * @param maxAgeSecs the number of seconds the page is considered
     *    'fresh' by browsers.
     */
    public void configureCacheControl(String etag,
            long lastMod, int maxAgeSecs)
    {
        HTTPUtils utils = HTTPUtils.getUtils();
        headers.setHeader("Last-Modified", utils.formatHTTPDate(lastMod));
        if(maxAgeSecs > 0)
            headers.setHeader("Cache-Control",
                    "max-age="+maxAgeSecs+", must-revalidate");
        else
            configureToPreventCaching();
        if(etag != null)
            headers.setHeader("ETag", etag);
    }

    /*------------------------------------------------------------------------
     * Methods to help send content.
     *------------------------------------------------------------------------*/

    /**
     * Sent just headers (used to response to HEAD requests).
     */
    public void sendHeaders() throws IOException
    {
        sendContent(null, 0, -1);
    }

    /**
     * Sent just headers, with content length set to a fixed value (used to
     * respond to HEAD requests where content length should still be
     * reported).
     * @param contentLen the value for the 'Content-Length' header
     */
    public void sendHeaders(int contentLen) throws IOException
    {
        sendContent(null, 0, contentLen);
    }
    
    /**
     * Send content.
     * @param fixedContent the content to send. The content-length is
     * set to the size of the supplied <code>byte[]</code> array.
     */
    public void sendContent(String fixedContent) throws IOException
    {
        sendContent(fixedContent.getBytes(HTTPUtils.ASCII));
    }

    /**
     * Send content.
     * @param fixedContent the content to send. The content-length is
     * set to the size of the supplied <code>byte[]</code> array.
     */
    public void sendContent(byte[] fixedContent) throws IOException
    {
        if(fixedContent != null)
            sendContent(fixedContent, 0, fixedContent.length);
        else
            sendContent(null, 0, 0);
    }

    /**
     * Send content.
     * @param fixedContent the content to send.
     * @param off the offset in the buffer to start reading data.
     * @param contentLength if content will be sent, the amount of content the
     * buffer contains.
     */
    public void sendContent(byte[] fixedContent, int off, int contentLength)
    throws IOException
    {
        // Closing a stream from an earlier configure call finishes it first: a chunked stream
        // writes its final zero chunk, and a fixed length stream throws if too few bytes were
        // written.
        if(contentStream != null)
            contentStream.close();
        contentStream = null;
        // Headers cannot be sent without a status line; configure or setMainLine must have been
        // called.
        if(headers.getMainLine() == null)
            throw new IOException("HTTP Headers not configured");

        // With no content, a negative length keeps any Content-Length already set, or "0" if none
        // was. With content, the length is capped by the bytes available after off: a 100-byte
        // array with off 10 and contentLength 200 gives 90.
        if(fixedContent == null)
            headers.setHeader("Content-Length", contentLength < 0 ?
                    headers.getHeader("Content-Length", "0") : "" + contentLength);
        else
            headers.setHeader("Content-Length",
                    String.valueOf(Math.min(fixedContent.length - off,
                            contentLength)));

        // Headers are always sent, including the computed Content-Length, even when the body is
        // then skipped for a HEAD request.
        printHeaders();
        
        // Don't send content in response to a HEAD request
        if(!isResponseToHeadRequest && fixedContent != null) {
            contentSent = true;
            // Uses the same capped length as the Content-Length header, so the body and the header
            // agree.
            dest.write(fixedContent, off, Math.min(fixedContent.length - off, contentLength));
        }
        // Flushed even when no body is written, so a headers-only response reaches the client.
        dest.flush();
    }
    
    /**
     * Set either the content length or transfer encoding headers.
     * @param fixedContentLength the length of content to send, or ignored if
     *    transfer encoding is set to chunked.
     * @param chunkedTransferEncoding <code>true</code> iff chunked transfer
     *    is being used.
     */
    public void setContentLengthHeaders(long fixedContentLength,
            boolean chunkedTransferEncoding)
    {
        if(chunkedTransferEncoding) 
            headers.setHeader("Transfer-Encoding", "Chunked");
        else if(fixedContentLength >= 0)
            headers.setHeader("Content-Length",
                    String.valueOf(fixedContentLength));
    }

    /**
     * Set headers for fixed length content, and return the output stream
     * for content.
     * @param contentLength length of content that will be writted to stream.
     * @return the output stream to write content.
     */
    public OutputStream configureForFixedLengthContent(
            long contentLength) throws IOException
    {
        // The earlier content stream is closed but left in place until replaced below, so if that
        // close throws, no new headers are sent.
        if(contentLength < 0) throw new IOException("Negative content length");
        if(contentStream != null) contentStream.close();
        headers.setHeader("Content-Length", String.valueOf(contentLength));
        // Removed so a response never carries both Content-Length and Transfer-Encoding.
        headers.deleteHeader("Transfer-Encoding");
        printHeaders();
        // For HEAD requests the header still reports the real length, but writes go to a stream
        // that discards them.
        if(isResponseToHeadRequest)
            contentStream = new DummyOutputStream();
        else
            contentStream = new FixedLengthOutputStream(contentLength);
        // Returns this rather than the inner stream, so writes go through write() below, which
        // records that content has been sent.
        return this;
    }
    
    /**
     * Set headers for chunked data content, and return the output stream
     * for content.
     * @return the output stream to write content.
     */
    public OutputStream configureForChunkedContent() throws IOException
    {
        // A HEAD response has no body to frame in chunks, so it is sent as fixed length content of
        // zero bytes.
        if(isResponseToHeadRequest)
            return configureForFixedLengthContent(0);
        if(contentStream != null) contentStream.close();
        headers.setHeader("Transfer-Encoding", "Chunked");
        headers.deleteHeader("Content-Length");
        printHeaders();
        contentStream = new ChunkedOutputStream();
        return this;
    }
    
    // ------------------------------------------------------
    // Delegated methods to write response content.
    // ------------------------------------------------------

    /**
     * Write one byte of data.
     * @param b the byte to write.
     * @throw IOException if write fails for some reason.
     */
    public void write(int b) throws IOException
    {
        // contentStream is null until configureForFixedLengthContent or configureForChunkedContent
        // has been called, and again after close(); writing at those times fails.
        contentSent = true;
        contentStream.write(b);
    }

    /**
     * Write an array of data.
     * @param b the bytes to write.
     * @throw IOException if write fails for some reason.
     */
    public void write(byte[] b) throws IOException
    {
        contentSent = true;
        contentStream.write(b);
    }

    /**
     * Write buffer of data.
     * @param buf buffer of data to write.
     * @param off the offset in the buffer to start reading data.
     * @param len if content will be sent, the amount of content the
     * buffer contains.
     * @throw IOException if write fails for some reason.
     */
    public void write(byte[] buf, int off, int len) throws IOException
    {
        contentSent = true;
        contentStream.write(buf, off, len);
    }

    /**
     * Flush the output stream.
     * @throw IOException if write fails for some reason.
     */
    public void flush() throws IOException
    {
        if(contentStream != null) contentStream.flush();
    }

    /**
     * Force content to final state. This only affects some content types,
     * eg chunked data which will determin its final state at close.
     * @throw IOException if write fails for some reason.
     */
    public void close() throws IOException
    {
        // Only finishes the content stream; dest stays open so the connection can carry further
        // responses. dispose() closes dest.
        if(contentStream != null) contentStream.close();
        contentStream = null;
    }
    
    /**
     * Shutdown the output stream. This will shutdwon the underlying output
     * stream, making the stream unusable.
     * @throw IOException if write fails for some reason.
     */
    public void dispose() throws IOException
    {
        // After this no part of this object can write, since every path ends at dest.
        dest.close();
    }
    
    /**
     * An output stream which checks it writes the correct amount of data. It
     * will refuse to go over or under the required limit, and throws
     * exceptions instead.
     */
    class FixedLengthOutputStream extends OutputStream
    {
        private boolean closed;
        private long length;
        private long pos=0;
        
        FixedLengthOutputStream(long length)
        {
            this.length = length;
        }
        
        /**
         * Check the required length of data was written. This doesn't actually
         * close the underlying stream.
         * @throw IOException if attempt to close with the wrong number
         * of bytes having been written.
         */
        public void close() throws IOException
        {
            if(closed) return;
            dest.flush();
            // closed stays false when this throws, so a later close after more writes can still
            // succeed.
            if(pos != length)
                throw new IOException("Premature close of output stream");
            closed = true;
        }
    
        /**
         * Flush underlying stream.
         * @throw IOException if write fails for some reason.
         */
        public void flush() throws IOException
        {
            if(!closed) dest.flush();
        }
        
        /**
         * Write an array of data.
         * @param b the bytes to write.
         * @throw IOException if write fails for some reason.
         */
        public void write(byte[] b) throws IOException
        {
            write(b, 0, b.length);
        }
    
        /**
         * Write buffer of data.
         * @param b buffer of data to write.
         * @param off the offset in the buffer to start reading data.
         * @param len if content will be sent, the amount of content the
         * buffer contains.
         * @throw IOException if write fails for some reason.
         */
        public void write(byte[] b, int off, int len) throws IOException
        {
            if(closed)
                throw new EOFException("Stream closed");
            // The length is clamped to the bytes actually present in b after off; nothing is
            // written for zero or negative lengths.
            len = Math.min(b.length - off, len);
            if(len <= 0) return;
            // An oversized write sends only the bytes that still fit, then closes and throws. With
            // length 10 and pos 8, writing 5 bytes sends 2, sets pos to 10 and throws
            // EOFException.
            if(len > length - pos) {
                dest.write(b, off, (int)(length - pos));
                pos = length;
                close();
                throw new EOFException("Length limit reached");
            }
            dest.write(b, off, len);
            pos += len;
        }
    
    
        /**
         * Write one byte of data.
         * @param b the byte to write.
         * @throw IOException if write fails for some reason.
         */
        public void write(int b) throws IOException
        {
            if(closed)
                throw new EOFException("Stream closed");
            // At the limit nothing is written; the stream is closed (which succeeds, since pos
            // equals length) and the byte is rejected.
            if(pos >= length) {
                close();
                throw new EOFException("Length limit reached");
            }
            dest.write(b);
            pos++;
        }
    }

    /**
     * An output stream which chunks the data written to it. Delegates
     * all its work to the master output stream it is built on.
     */
    class ChunkedOutputStream extends OutputStream
    {
        private boolean closed;
        
        public ChunkedOutputStream()
        {
            this.closed = false;
        }
        
        /**
         * Send a piece of text in ASCII encoding.
         */
        private void print(final String text) throws IOException
        {
            int last = text.length();
            for(int i=0;i<last;i++) dest.write((byte)text.charAt(i));            
        }
        
        /**
         * Finish chunking, by writting the final (zero) block and a CR/LF.
         * @throw IOException if write fails for some reason.
         */
        public void close() throws IOException
        {
            if(closed) return;
            // Marked closed before writing, so a failed write of the final chunk is not repeated
            // by a second close.
            closed = true;
            // The zero-length chunk ends the body, and the extra CRLF ends the empty trailer
            // section.
            print("0\r\n\r\n");
            dest.flush();
        }
    
        /**
         * Flush the output stream.
         * @throw IOException if write fails for some reason.
         */
        public void flush() throws IOException
        {
            if(!closed) dest.flush();
        }
        
        /**
         * Write an array of data.
         * @param b the bytes to write.
         * @throw IOException if write fails for some reason.
         */
        public void write(byte[] b) throws IOException
        {
            write(b, 0, b.length);
        }
    
        /**
         * Write buffer of data.
         * @param b buffer of data to write.
         * @param off the offset in the buffer to start reading data.
         * @param len if content will be sent, the amount of content the
         * buffer contains.
         * @throw IOException if write fails for some reason.
         */
        public void write(byte[] b, int off, int len) throws IOException
        {
            if(closed)
                throw new EOFException("Chunked output stream closed");
            len = Math.min(b.length - off, len);
            // A zero-length chunk would signal the end of the body to the client, so empty writes
            // are dropped instead of framed.
            if(len <= 0) return;
            // Chunk sizes are hex: a 300-byte write is framed as "12c" followed by CRLF.
            print(Integer.toHexString(len));
            print("\r\n");
            dest.write(b, off, len);
            print("\r\n");
        }


        /**
         * Write one byte of data.
         * @param b the byte to write.
         * @throw IOException if write fails for some reason.
         */
        public void write(int b) throws IOException
        {
            if(closed)
                throw new EOFException("Chunked output stream closed");
            // Every single-byte write becomes its own chunk with size "1", which costs 6 bytes of
            // framing per byte of data.
            print("1\r\n");
            dest.write(b);
            print("\r\n");
        }
    }
    
    /**
     * Used for HEAD responses: all content is discarded, but writes after close are still rejected
     * as on the real streams.
     */
    class DummyOutputStream extends OutputStream
    {
        private boolean closed;
        public DummyOutputStream()
        {
            this.closed = false;
        }
        public void close() throws IOException { closed = true; }
        public void flush() throws IOException { }
        public void write(byte[] b) throws IOException {
            if(closed) throw new EOFException("Chunked output stream closed");
        }
        public void write(byte[] b, int off, int len) throws IOException {
            if(closed) throw new EOFException("Chunked output stream closed");
        }
        public void write(int b) throws IOException {
            if(closed) throw new EOFException("Chunked output stream closed");
        }
    }
}
