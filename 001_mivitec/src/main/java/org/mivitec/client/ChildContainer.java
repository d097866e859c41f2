/*
 * Nested container whose identity, environment entries, optional class loader and optional inline
 * content are its own, while most other calls go to its parent container. Connection accept and
 * handling, yield, client ID, server URI and redirection are passed straight up. Display, frame,
 * exit and restart requests are refused with ThreadDeath, or with false for display permission,
 * once this container is disposed. Before loading, a given class loader is rebuilt over redirected
 * URLs with the parent's loader as its parent.
 */
package org.mivitec.client;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.JFrame;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;

public class ChildContainer extends Container {
    
    private String id;
    private URI source;
    private Container parent;
    private ClassLoader classLoader;
    private volatile CharSequence nmlBody;
    
    ChildContainer(final Container parent,
                   final String id,
                   final URI source,
                   final CharSequence nmlBody,
                   final ClassLoader classLoader,
                   final long loadTimeout) {
        super(source, loadTimeout);
        this.id = id;
        this.parent = parent;
        this.nmlBody = nmlBody;
        this.classLoader = classLoader;
    }
    
    Container getParent() { return parent; }
    ClassLoader getClassLoader() {
        // With no class loader of its own the container uses the parent's, recursively up the
        // chain.
        if (classLoader == null) return parent.getClassLoader();
        else return classLoader;
    }
    
    void onBeforeLoad() {
        super.onBeforeLoad();
        if (classLoader != null) { // redirect the class loader's URLs for loading jars
            final URL[] urls = ((URLClassLoader)classLoader).getURLs();
            for (int i = 0; i < urls.length; i++) {
                try {
                    // Each jar URL is rewritten through redirection, ignoring repeat visits. A URL
                    // that fails to convert is logged and left as it was.
                    urls[i] = createRedirectedURI(urls[i].toURI(), true).toURL();
                } catch (Exception ex) {
                    log(ex);
                }
            }
            // Replaces the loader with one over the redirected URLs, delegating to the parent's
            // class loader.
            classLoader = URLClassLoader.newInstance(urls, parent.getClassLoader());
        }
    }
    
    void acceptConnection(final ServiceContainer sourceContainer,
                          final int timeout) 
    throws IOException {
        parent.acceptConnection(sourceContainer, timeout);
    }
    
    boolean handleIncomingConnection(final ServiceContainer sourceContainer,
                                  final InetAddress acceptedAddress,
                                  final HTTPRequest requestFromPeer, 
                                  final HTTPResponse responseToPeer) 
    throws IOException {
        return parent.handleIncomingConnection(sourceContainer, acceptedAddress, requestFromPeer, responseToPeer);
    }
    
    void yield(Container from) { parent.yield(from); }
    public String getClientID() { return parent.getClientID(); }
    public String getID() { return this.id; }
    public int getUtilisationPercent() { return parent.getUtilisationPercent(); }
    /**
     * Paths append this id to the parent's path, so a parent path /a and id b give /a/b.
     */
    public String getAbsolutePath() { return parent.getAbsolutePath() + "/" + id; }
    public String getRelativePath() { return parent.getRelativePath() + "/" + id; }

    public URI getLocation() {
        // Prefers the parent's content source, falling back to the parent's own location when that
        // is null.
        URI res = parent.getContentSource();
        if (res != null) return res;
        return parent.getLocation();
        
    }

    public URI getMivitecServerURI() { return parent.getMivitecServerURI(); }
    public URI createRedirectedURI(URI sourceURI) { 
        return parent.createRedirectedURI(sourceURI); 
    }
    public URI createRedirectedURI(URI sourceURI, boolean ignoreRepeatVisits) {
        return parent.createRedirectedURI(sourceURI, ignoreRepeatVisits);
    }
    
    public CharSequence getNMLContent() {
        // Inline content given at construction takes precedence over whatever the base class
        // supplies.
        if (nmlBody != null) return nmlBody;
        return super.getNMLContent();
    }
    
    boolean allowedToDisplayComponent(final Container from) {
        if (isDisposed()) return false;
        return parent.allowedToDisplayComponent(from); 
    }
    
    void revalidateDisplay(final Container from, final boolean recreate) {
        // A disposed container throws ThreadDeath, which unwinds the calling service thread
        // instead of reaching the parent.
        if (isDisposed()) throw new ThreadDeath();
        parent.revalidateDisplay(from, recreate);
    }
    
    public Map getEnv() {
        final Map m = parent.getEnv();
        // Entries of this container are copied over the parent's map, so local values win on
        // duplicate keys; the map returned is the one the parent's getEnv produced.
        m.putAll(super.getEnv());
        return m;
    }
    
    public String getEnv(String name) {
        // Single lookups check local entries first and ask the parent only when the value is null.
        String val = super.getEnv(name);
        if (val != null) return val;
        return parent.getEnv(name);
    }
    
    boolean requestSystemExit(final Container from) {
        if (isDisposed()) throw new ThreadDeath();
        else return parent.requestSystemExit(from);
    }
    
    JFrame createJFrame(final Container from, final String name) {
        if (isDisposed()) throw new ThreadDeath();
        else return parent.createJFrame(from, name);
    }
    
    Frame createFrame(final Container from, final String name) {
        if (isDisposed()) throw new ThreadDeath();
        else return parent.createFrame(from, name);
    }
    
    boolean restartClient(final Container from) {
        if (isDisposed()) throw new ThreadDeath();
        else return parent.restartClient(from);
    }
    
    public String getRootConsoleOutput() {
        return parent.getRootConsoleOutput();
    }
}
