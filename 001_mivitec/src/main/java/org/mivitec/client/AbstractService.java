/*
 * Base for client services, holding the ServiceContainer passed to init(container) and forwarding
 * most environment, display, event and lifecycle calls to it. Overridable allowedTo,
 * filterConnection and handleConnection methods give conservative defaults. The static helpers
 * open and read URL connections with a default 60-second timeout. Overloads choose between the
 * standard URL machinery and MivitecURLConnection depending on whether the usingHTTPProxy property
 * is present.
 */
package org.mivitec.client;

import java.awt.Color;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.mivitec.http.HTTPHeaders;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

public abstract class AbstractService implements MivitecService, MivitecEventListener {
    
    /**
     * Default connect and read timeout in milliseconds for the URL helpers below.
     */
    public static final Color MIVITEC_BACKGROUND = MainDisplay.MIVITEC_BACKGROUND;
    
    public static final int DEFAULT_URL_TIMEOUT = 60000;
    
    private ServiceContainer container;
    
    @Override
    public final void init(final ServiceContainer container) {
        this.container = container;
        init();
    }
    
    public void init() { }
    
    public ThreadGroup getThreadGroup() { return container.getThreadGroup(); }
    
    public void startThreadFor(String threadName, Runnable runner) {
        // Threads join the container's thread group, and the container itself receives any
        // exception a thread does not catch.
        Thread thr = new Thread(getThreadGroup(), runner, threadName);
        thr.setUncaughtExceptionHandler(container);
        thr.start();
    }
    
    public void setDisplayComponent(JComponent component) {
        container.setDisplayComponent(component);
    }
    
    public void yield(Container from, boolean backgrounded) {
        // does nothing
    }
    
    public void yield() {
        container.yield();
    }
    
    /**
     * Calls yield() at least once during <i>millis</i>
     * milliseconds. In other words, returns immediately
     * after a <i>yield</i> if at least <i>millis</i> 
     * milliseconds have elapsed.
     * 
     * @param millis Amount of time for which yield should be 
     * called during
     */
    public void yieldAtLeast(long millis) {
        // With millis 5000 the loop yields at about 0, 2, 4 and 6 seconds and stops after the
        // fourth, because only then is the elapsed time strictly greater than 5000. It also stops
        // as soon as the container is disposed.
        long start = System.currentTimeMillis();
        while (!isDisposed()) {
            this.yield();
            long now = System.currentTimeMillis();
            if ((now-start) > millis) break;
            try { Thread.sleep(2000); } catch (Exception ex) {}
        }
    }
    
    public boolean isDisposed() {
        return container.isDisposed();
    }
    
    public ServiceContainer getContainer() { return container; }
    
    public String getAbsolutePath() { return container.getAbsolutePath(); }
    public String getClientID() { return container.getClientID(); }
    public URI getMivitecServerURI() { return container.getMivitecServerURI(); }
    public Map getEnv() { return container.getEnv(); }
    public String getEnv(String key) { return container.getEnv(key); }
    public void setEnv(String key, String val) {
        container.setEnv(key, val);
    }
    public boolean hasEnv(String key) { return container.hasEnv(key); }
    public boolean allowedToRequestSystemExit(Container from) { return false; }
    public boolean allowedToCreateFrame(Container from) { return true; }
    public Frame createFrame(String title) {
        return container.createFrame(title);
    }
    
    public JFrame createJFrame(String title) {
        return container.createJFrame(title);
    }
    
    public boolean requestSystemExit() {
        return container.requestSystemExit();
    }
    
    public CharSequence getNMLContent() { return container.getNMLContent(); }
    public Container getContainerAtPath(String path) {
        return container.getContainerAtPath(path);
    }
    public URI getLocation() { return container.getLocation(); }
    public URI createRedirectedURI(URI uri) {
        return container.createRedirectedURI(uri);
    }
    public URI createRedirectedURI(URI uri, boolean ignoreRepeatVisits) {
        return container.createRedirectedURI(uri, ignoreRepeatVisits);
    }
    
    /**
     * Returns a redirected URI for a path relative to the HTTP origin
     * of this service's class
     * @param relPath Relative path
     * @return Redirected URI that points to path relative to the origin
     */
    public URI uri(String relPath) throws URISyntaxException {
        // Uses true for ignoreRepeatVisits.
        return uri(relPath, true);
    }
    
    /**
     * Returns the redirected URI for relPath, passing ignoreRepeatVisits on
     * to createRedirectedURI. Unless relPath is already an http:// URI, the
     * URI that is returned will point to a resource relative to the HTTP
     * origin of this service's class.
     * @param relPath The relPath to return the URI for
     * @param ignoreRepeatVisits Passed on to createRedirectedURI
     * @return The redirected URI for relPath
     */
    public URI uri(String relPath, boolean ignoreRepeatVisits) throws URISyntaxException {
        if (relPath.startsWith("http://")) return createRedirectedURI(new URI(relPath), ignoreRepeatVisits);
        else return createRedirectedURI(new URI(getOriginHTTPStem(getClass())+relPath), ignoreRepeatVisits);
    }
    
    public void revalidateDisplay(boolean recreate) {
        container.revalidateDisplay(recreate);
    }
    
    public void addEventListener(MivitecEventListener listener) {
        container.addEventListener(listener);
    }
    public void removeEventListener(MivitecEventListener listener) {
        container.removeEventListener(listener);
    }
    public boolean queueEvent(String event) {
        return container.queueEvent(event);
    }
    
    public void handleEvent(String event) { }

    public boolean allowedToDisplayComponent(Container from) {
        return true;
    }
    
    public boolean allowedToListen(ServiceContainer from) {
        return true;
    }
    
    public boolean filterConnection(final ServiceContainer sourceContainer, final InetAddress acceptedAddress,
            final HTTPRequest requestFromPeer, 
            final HTTPResponse responseToPeer) 
    throws IOException {
    // By default no connection is claimed, so false is returned and the request is left to other
    // handling.
    return false; }
    
    public boolean allowedToRequestClientRestart(Container from) { return false; }
    public boolean restartClient() {
        return container.restartClient();
    }
    
    public void handleConnection(final InetAddress acceptedAddress,
               final HTTPRequest requestFromPeer, 
               final HTTPResponse responseToPeer)
    throws IOException {
        // Default handling answers every request with 404 Not Found, sending only the response
        // headers.
        final HTTPResponseHeaders headers = responseToPeer.getHeaders();
        headers.configure(HTTPResponseHeaders.HTTP_NOT_FOUND, "Not Found");
        responseToPeer.sendResponseHeaders();        
    }   
    
    public void log(Object msg) {
        // Each log method works before init(container) by falling back to standard output.
        if (container == null) System.out.println(String.valueOf(msg));
        else container.log(String.valueOf(msg));
    }
    
    public void log(Object msg, Throwable thrown) {
        if (container == null) {
            System.out.println(String.valueOf(msg));
            thrown.printStackTrace();
        } else {
            container.log(String.valueOf(msg), thrown);
        }
    }
    
    public void log(Throwable thrown) {
        if (container == null) {
            thrown.printStackTrace();
        } else {
            container.log(thrown);
        }
    }
    
    public PrintStream log() {
        if (container == null) {
            return System.out;
        } else {
            // Returns the output stream of the container's thread group rather than System.out
            // once a container is set.
            return container.getThreadGroup().getOutputStream();
        }
    }
    
    
    
    public URI stripRedirectionFrom(URI redirectedURI) {
        return RootContainer.stripRedirectionFrom(redirectedURI);
    }
    
    public void printClassLoaderURLs() {
        if (container != null) container.printClassLoaderURLs();
    }
    
    public URL getOrigin(Class clazz) {
        try {
            // The cast requires a URLClassLoader; any exception from it or from the conversions
            // below makes the method return null.
            final URL urls[] = ((URLClassLoader)clazz.getClassLoader()).getURLs();
            for (int i = 0; i < urls.length; i++) {
                // Accepts the first URL whose protocol begins with http, which includes https, and
                // strips redirection from it before returning it.
                if (urls[i].getProtocol().startsWith("http")) {
                    return stripRedirectionFrom(urls[i].toURI()).toURL();
                }
            }
            return null;
        } catch (Exception ex) { 
            return null;
        }
    }
    
    public String getOriginHTTPStem(Object wrapper) {
        return getOriginHTTPStem(wrapper.getClass());
    }
    
    /**
     * Returns the stem portion of the path to a service. The stem consists of 
     * http://[hostname] followed by :[port] if a port is given
     * 
     * @return The stem portion of the path to the service
     */
    
    public String getOriginHTTPStem(Class clazz) {
        final URL url = getOrigin(clazz);
        if (url == null) return "http://localhost";
        
        final int port = url.getPort();
        if (port < 0) return "http://" + url.getHost();
        else return "http://" + url.getHost() + ":" + port;
    }
    
    public byte[] loadDataFromResource(String name) throws IOException {
        return loadDataFromStream(getClass().getClassLoader().getResourceAsStream(name));
    }
    
    
    public static InputStream openStream(URI uri) throws IOException {
        // Reading streams use caches and the 60000 ms timeout unless told otherwise, and never
        // enable output.
        return openStream(uri, true);
    }
    public static InputStream openStream(URI uri, boolean useCaches) throws IOException {
        return openStream(uri, useCaches, DEFAULT_URL_TIMEOUT);
    }
    public static InputStream openStream(URI uri, int timeout) throws IOException {
        return openStream(uri, true, timeout);
    }
    public static InputStream openStream(URI uri, boolean useCaches, int timeout) throws IOException {
        return openConnection(uri, useCaches, false, timeout).getInputStream();
    }
    
    public static URLConnection openConnection(URI uri) throws IOException {
        // Unlike openStream, these two plain overloads default to useCaches false.
        return openConnection(uri.toURL(), false);
    }
    public static URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, false);
    }
    public static URLConnection openConnection(URI uri, boolean useCaches) throws IOException {
        return openConnection(uri.toURL(), useCaches, DEFAULT_URL_TIMEOUT);
    }
    public static URLConnection openConnection(URL url, boolean useCaches) throws IOException {
        return openConnection(url, useCaches, DEFAULT_URL_TIMEOUT);
    }
    public static URLConnection openConnection(URI uri, boolean useCaches, boolean doOutput)
    throws IOException {
        return openConnection(uri, useCaches, doOutput, DEFAULT_URL_TIMEOUT);
    }
    public static URLConnection openConnection(URL url, boolean useCaches, boolean doOutput) 
    throws IOException {
        return openConnection(url, useCaches, doOutput, DEFAULT_URL_TIMEOUT);
    }
    public static URLConnection openConnection(URI uri, boolean doOutput, int timeout)
    throws IOException {
        // Overloads that take doOutput and a timeout but no useCaches set useCaches to the
        // opposite of doOutput, so output connections bypass caches.
        return openConnection(uri.toURL(), !doOutput, doOutput, timeout);
    }
    public static URLConnection openConnection(URL url, boolean doOutput, int timeout)
    throws IOException {
        return openConnection(url, !doOutput, doOutput, timeout);
    }
    public static URLConnection openConnection(URI uri, boolean useCaches, 
                                               boolean doOutput, int timeout) 
    throws IOException {
        return openConnection(uri.toURL(), useCaches, doOutput, timeout);
    }
    public static URLConnection openConnection(URL url, boolean useCaches,
                                               boolean doOutput, int timeout)
    throws IOException {
        final URLConnection conn = url.openConnection();
        // setUseCaches can throw when the connection is already connected, and such a failure is
        // ignored so the remaining settings still apply.
        try { conn.setUseCaches(useCaches); } catch (Exception ex) {  }
        conn.setAllowUserInteraction(false);
        conn.setDoOutput(doOutput);
        
        // The same value bounds both connecting and each read, and a value of 0 means no limit for
        // either.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }
    
    public static boolean isUsingHTTPProxy() {
        // Whether a usingHTTPProxy system property is present selects the connection path in the
        // Mivitec helpers.
        return MivitecSystem.hasProperty("usingHTTPProxy");
    }
    
    public static HttpURLConnection openMivitecConnection(URI uri)
    throws IOException {
        return openMivitecConnection(uri, DEFAULT_URL_TIMEOUT);
    }
     
    public static HttpURLConnection openMivitecConnection(URI uri, int timeout)
    throws IOException {
          // Resolves to the doOutput overload, so this yields doOutput false and useCaches true.
          return openMivitecConnection(uri, false, timeout);
    }
    
    public static HttpURLConnection openMivitecConnection(URI uri, boolean doOutput)
    throws IOException {
        return openMivitecConnection(uri, !doOutput, doOutput, DEFAULT_URL_TIMEOUT);
    }
   
    
    public static HttpURLConnection openMivitecConnection(URI uri, boolean useCaches, boolean doOutput)
    throws IOException {
        return openMivitecConnection(uri, useCaches, doOutput, DEFAULT_URL_TIMEOUT);
    }
    
    public static HttpURLConnection openMivitecConnection(URI uri, boolean doOutput, int timeout)
    throws IOException {
        return openMivitecConnection(uri, !doOutput, doOutput, timeout);
    }
    
    public static HttpURLConnection openMivitecConnection(URI uri, boolean useCaches, boolean doOutput, int timeout)
    throws IOException {
        return openMivitecConnection(uri.toURL(), useCaches, doOutput, timeout);
    }
    
    public static HttpURLConnection openMivitecConnection(URL url, boolean useCaches, boolean doOutput, int timeout)
    throws IOException {
        if (isUsingHTTPProxy()) {
            try {
                // Through a proxy the standard connection is used, and a non-HTTP URL turns the
                // failed cast into an IOException.
                return (HttpURLConnection) openConnection(url, useCaches, doOutput, timeout);
            } catch (ClassCastException cce) { 
                throw new IOException("Only HTTP URLs are supported"); 
            }
        }
        else {
            // Without a proxy a MivitecURLConnection is built directly and given the same cache,
            // output and timeout settings.
            final HttpURLConnection conn = new MivitecURLConnection(url);
            try { conn.setUseCaches(useCaches); } catch (Exception ex) {  }
            
            conn.setDoOutput(doOutput);
            
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            return conn;
        }
    }
    
    public static void setPostDataLength(HttpURLConnection conn, int postDataLen) {
        // Has effect only on output connections and must run before the connection is made. A
        // non-negative length fixes the body size, while a negative one such as the -1 default
        // streams in chunks of 65536 bytes.
        if (conn.getDoOutput()) {
            if (postDataLen >= 0) conn.setFixedLengthStreamingMode(postDataLen);
            if (postDataLen < 0) conn.setChunkedStreamingMode(65536); 
        }
    }
    
    public static URLConnection openPostConnection(URI uri) throws IOException {
        // -1 means the body length is unknown, which selects chunked streaming.
        return openPostConnection(uri.toURL(), -1);
    }
    public static URLConnection openPostConnection(URI uri, int postDataLen) 
    throws IOException {
        return openPostConnection(uri.toURL(), postDataLen);
    }
    
    public static URLConnection openPostConnection(URL url, int postDataLen) 
    throws IOException {
        return openPostConnection(url, DEFAULT_URL_TIMEOUT, postDataLen);
    }
     public static URLConnection openPostConnection(URI uri, int timeout, int postDataLen) 
    throws IOException {
        return openPostConnection(uri.toURL(), timeout, postDataLen);
    }
     
    public static URLConnection openPostConnection(URL url, int timeout, int postDataLen) 
    throws IOException {
        // POST connections always disable caches and enable output; the body length is applied
        // only when the connection is HTTP, and any other connection is returned unchanged.
        final URLConnection conn = openConnection(url, false, true, timeout);
        if (conn instanceof HttpURLConnection) {
            setPostDataLength((HttpURLConnection)conn, postDataLen);
        }
        return conn;
    }
    
    public static HttpURLConnection openMivitecPostConnection(URI uri) 
    throws IOException {
        return openMivitecPostConnection(uri, -1);
    }
    public static HttpURLConnection openMivitecPostConnection(URI uri, int postDataLen) throws IOException {
                return openMivitecPostConnection(uri, DEFAULT_URL_TIMEOUT, postDataLen);
    }
    public static HttpURLConnection openMivitecPostConnection(URI uri, int timeout, int postDataLen) throws IOException {
        return openMivitecPostConnection(uri.toURL(), timeout, postDataLen);
    }
    
    public static HttpURLConnection openMivitecPostConnection(URL url, int timeout, int postDataLen)
    throws IOException {
        if (isUsingHTTPProxy()) {
            try {
                return (HttpURLConnection) openPostConnection(url, timeout, postDataLen);
            } catch (ClassCastException cce) { 
                throw new IOException("Only HTTP URLs are supported"); 
            }
        }
        else {
            // Same split as openMivitecConnection: useCaches false, output enabled, then the body
            // length mode.
            final HttpURLConnection conn = openMivitecConnection(url, false, true, timeout);
            setPostDataLength(conn, postDataLen);
            return conn;
        }
    }
    
    public static byte[] getContent(URI uri) throws IOException {
        return getContent(uri, true);
    }
    public static byte[] getContent(URI uri, boolean useCaches) throws IOException {
        return getContent(uri, useCaches, DEFAULT_URL_TIMEOUT);
    }
    public static byte[] getContent(URI uri, int timeout) throws IOException {
       return getContent(uri, true, timeout);
    }
    public static byte[] getContent(URI uri, boolean useCaches, int timeout) throws IOException {
        // Reads the whole response into memory, and the stream is closed after reading.
        InputStream in = openStream(uri, useCaches, timeout);
        return loadDataFromStream(in);
    }
    
    public static String getString(byte[] data) {
        // Decodes with the charset HTTPHeaders.ASCII; getBytes encodes the same way.
        return new String(data, HTTPHeaders.ASCII);
    }
    
    public static byte[] getBytes(String str) {
        return str.getBytes(HTTPHeaders.ASCII);
    }
    
    public static String getStringFromStream(InputStream in) throws IOException {
        return getString(loadDataFromStream(in));
    }
    
    public static byte[] loadDataFromStream(InputStream in) throws IOException {
         // Reads blocks of up to 1024 bytes and appends only the n bytes each read returns, ending
         // when read returns -1.
         byte[] block = new byte[1024];
         ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
         int n;
         try {
             while ((n = in.read(block)) >= 0) {
                 tmpOut.write(block, 0, n);
             }
         } finally {
             // The stream is closed even when a read throws, so callers hand over ownership of the
             // stream.
             in.close();
         }
         return tmpOut.toByteArray();
    }
    
    
}
