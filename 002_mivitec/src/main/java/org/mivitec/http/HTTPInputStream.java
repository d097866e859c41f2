package org.mivitec.http;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * HTTP input stream encapsulates the request headers and the request content
 * sent by the client. The headers are parsed by HTTPRequestHeaders.
 */
public class HTTPInputStream extends InputStream
{
    private HTTPRequestHeaders headers;
    private InputStream src;
    private InputStream content;

    /**
     * Constructor
     * @param src the stream the request is read from.
     */
    public HTTPInputStream(InputStream src)
    {
        this.src = src;
        this.headers = new HTTPRequestHeaders(64, 8192);
    }

    /**
     * Read the request line and the headers.
     * @return <code>false</code> if the connection ended (or idled out)
     * before a request began.
     */
    public boolean readHeaders() throws IOException
    {
        try {
            do {
                // Blank lines before the request line are skipped.
                headers.readMainLine(src);
            } while(headers.getMainLine().length() == 0);
        } catch(EOFException e) {
            // An end of stream or a timeout before the request line means no request: false, not
            // an error.
            return false;
        } catch(SocketTimeoutException e) {
            return false;
        }
        // Errors while reading the header fields propagate, unlike those while waiting for the
        // request line.
        headers.readHTTPKeyValuePairs(src);
        return true;
    }

    public HTTPHeaders getHeaders()
    {
        return headers;
    }

    /** The request URL as it appears in the request line. */
    public String getRequestURL()
    {
        return headers.getRequestURL();
    }

    /** The request URL as it appears in the given request line. */
    public static String getRequestURL(String mainLine)
    {
        // A throwaway header object, used only to parse the given line.
        HTTPRequestHeaders h = new HTTPRequestHeaders(0, 0);
        h.setMainLine(mainLine);
        return h.getRequestURL();
    }

    /** The request URL without any protocol and host part. */
    public String getRelativeURL()
    {
        return headers.getRelativeURL();
    }

    public boolean isGet()
    {
        return headers.isGet();
    }

    public boolean isHead()
    {
        return headers.isHead();
    }

    public boolean isPost()
    {
        return headers.isPost();
    }

    public boolean isHTTP11()
    {
        return headers.isHTTP11();
    }

    /** @return the If-Modified-Since time, or -1 if absent or bad. */
    public long getIfModifiedSinceTime()
    {
        return headers.getIfModifiedSinceTime();
    }

    public boolean expectsContinue()
    {
        return headers.expectsContinueResponse();
    }

    public boolean closeConnection()
    {
        return headers.closeConnection();
    }

    private InputStream getContent() throws IOException
    {
        // The body stream is created on first use. A request without a body gets an empty stream,
        // so reads return -1.
        if(content == null) {
            content = headers.getContentStream(src);
            if(content == null)
                content = new ByteArrayInputStream(new byte[0]);
        }
        return content;
    }

    public int read() throws IOException
    {
        return getContent().read();
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
        return getContent().read(buf, off, len);
    }

    public int available() throws IOException
    {
        return getContent().available();
    }

    /**
     * Skip any request content the handler did not read, so the next request
     * on this connection can be read.
     */
    public void finish() throws IOException
    {
        // When the connection is to close there is no next request, so the rest of the body is
        // left unread.
        if(closeConnection()) return;
        getContent().close();
    }
}
