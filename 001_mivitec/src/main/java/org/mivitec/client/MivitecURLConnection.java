package org.mivitec.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A direct HTTP connection that never goes through a proxy. The settings made
 * on it are handed to the underlying connection when it connects; the two
 * sizes are the buffer sizes of its input and output streams.
 */
public class MivitecURLConnection extends HttpURLConnection {
    
    /**
     * 64 KiB for each of the input and output buffers.
     */
    private static final int DEFAULT_BUFFER_SIZE = 65536;
    
    private int inputBufferSize, outputBufferSize;
    private HttpURLConnection conn;
    private InputStream in;
    private OutputStream out;
    
    public MivitecURLConnection(URL url) {
        this(url, DEFAULT_BUFFER_SIZE, DEFAULT_BUFFER_SIZE);
    }
    
    public MivitecURLConnection(URL url, int inputBufferSize, int outputBufferSize) {
        super(url);
        this.inputBufferSize = inputBufferSize;
        this.outputBufferSize = outputBufferSize;
    }
    
    public void connect() throws IOException {
        // Idempotent. Every stream, response and header getter calls this, so the first one opens
        // the connection.
        if (conn != null) return;
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        // Settings are copied only here, so changes made after connecting are not passed on.
        c.setRequestMethod(method);
        c.setDoInput(doInput);
        c.setDoOutput(doOutput);
        c.setUseCaches(useCaches);
        c.setAllowUserInteraction(allowUserInteraction);
        c.setIfModifiedSince(ifModifiedSince);
        c.setInstanceFollowRedirects(instanceFollowRedirects);
        c.setConnectTimeout(getConnectTimeout());
        c.setReadTimeout(getReadTimeout());
        // Precedence: long fixed length, then int fixed length, then chunked. The -1 defaults mean
        // none was set.
        if (fixedContentLengthLong >= 0) c.setFixedLengthStreamingMode(fixedContentLengthLong);
        else if (fixedContentLength >= 0) c.setFixedLengthStreamingMode(fixedContentLength);
        else if (chunkLength > 0) c.setChunkedStreamingMode(chunkLength);
        // Read while connected is still false, since HttpURLConnection refuses request properties
        // once connected.
        Map props = getRequestProperties();
        for (Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            // Each value is added separately, so multi-valued headers keep all their values.
            for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext(); )
                c.addRequestProperty((String) e.getKey(), (String) v.next());
        }
        c.connect();
        // Stored only after connect succeeds, so a failed attempt is retried on the next call.
        conn = c;
        connected = true;
    }
    
    public void disconnect() {
        if (conn != null) conn.disconnect();
    }
    
    public boolean usingProxy() {
        return false;
    }
    
    public InputStream getInputStream() throws IOException {
        connect();
        // Wrapped once and cached, so repeated calls return the same buffered stream.
        if (in == null) in = new BufferedInputStream(conn.getInputStream(), inputBufferSize);
        return in;
    }
    
    public OutputStream getOutputStream() throws IOException {
        connect();
        if (out == null) out = new BufferedOutputStream(conn.getOutputStream(), outputBufferSize);
        return out;
    }
    
    public InputStream getErrorStream() {
        // Does not connect. Before a connection this is null.
        return (conn == null) ? null : conn.getErrorStream();
    }
    
    public int getResponseCode() throws IOException {
        connect();
        return conn.getResponseCode();
    }
    
    public String getResponseMessage() throws IOException {
        connect();
        return conn.getResponseMessage();
    }
    
    public String getHeaderField(String name) {
        // A connect failure becomes null (an empty map below), because these header methods cannot
        // throw IOException.
        try { connect(); } catch (IOException ex) { return null; }
        return conn.getHeaderField(name);
    }
    
    public String getHeaderField(int n) {
        try { connect(); } catch (IOException ex) { return null; }
        return conn.getHeaderField(n);
    }
    
    public String getHeaderFieldKey(int n) {
        try { connect(); } catch (IOException ex) { return null; }
        return conn.getHeaderFieldKey(n);
    }
    
    public Map getHeaderFields() {
        try { connect(); } catch (IOException ex) { return java.util.Collections.EMPTY_MAP; }
        return conn.getHeaderFields();
    }
}
