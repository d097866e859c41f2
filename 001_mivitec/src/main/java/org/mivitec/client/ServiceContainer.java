package org.mivitec.client;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;

/**
 * A container running one service: an instance of the class named by the NML's code attribute,
 * started on a thread of this container's group. Its service has a say in what its descendants
 * (and itself) may do: display, create frames, listen, request exit or a client restart.
 */
public class ServiceContainer extends ChildContainer implements Thread.UncaughtExceptionHandler {

    private String code;
    private volatile MivitecService service;
    private volatile JComponent displayComponent;
    /**
     * Volatile because the starter thread, the accepting thread and permission checks from other
     * containers read and write them.
     */
    private volatile boolean isDefault, accepting;

    ServiceContainer(final Container parent,
                     final String id,
                     final URI source,
                     final String code,
                     final CharSequence body,
                     final ClassLoader classLoader,
                     final long refresh) {
        super(parent, id, source, body, classLoader, refresh);
        this.code = code;
    }

    public MivitecService getService() { return service; }
    void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public boolean isDefaultService() { return isDefault; }

    /**
     * Every successful NML load ends by restarting the service with a new instance.
     */
    void onAfterLoad() {
        super.onAfterLoad();
        restart();
    }

    /** Stops the threads of the service and starts a new instance of its class. */
    public void restart() {
        if (isDisposed()) return;
        // The old service's threads stop before the new one starts. While service is null,
        // permission checks defer to the ancestors alone.
        getThreadGroup().reset();
        service = null;
        Thread starter = new Thread(getThreadGroup(), new Runnable() {
            public void run() {
                try {
                    // The class comes from this container's class loader, is initialised, and
                    // needs a no-argument constructor.
                    MivitecService s = (MivitecService) Class.forName(code, true, getClassLoader()).getDeclaredConstructor().newInstance();
                    // Published before init(), so permission checks and connections can reach the
                    // service while it is still starting.
                    service = s;
                    log("Starting service " + code);
                    s.init(ServiceContainer.this);
                } catch (Throwable t) {
                    log("Failed to start service " + code, t);
                }
            }
        }, "Service Starter " + getID());
        starter.setUncaughtExceptionHandler(this);
        starter.start();
    }

    public void uncaughtException(Thread thread, Throwable thrown) {
        log("Uncaught exception in thread " + thread.getName(), thrown);
    }

    // ------------------------------------------------ network

    /** Waits up to timeout ms for one request relayed by the server and handles it. */
    void accept(int timeout) throws IOException {
        // Reported as accepting only while accept() runs. The finally block clears it even when
        // the wait throws.
        accepting = true;
        try {
            acceptConnection(this, timeout);
        } finally {
            accepting = false;
        }
    }

    public boolean isAcceptingConnections() { return accepting; }

    void acceptConnection(final ServiceContainer source, final int timeout) throws IOException {
        final MivitecService s = service;
        // This service can veto first, then the ancestors decide. With no service, nothing here
        // blocks.
        if (s != null && !s.allowedToListen(source)) throw new IOException("Not allowed to listen: " + source.getRelativePath());
        super.acceptConnection(source, timeout);
    }

    boolean handleIncomingConnection(final ServiceContainer source, final InetAddress remote,
                                     final HTTPRequest request, final HTTPResponse response) throws IOException {
        final MivitecService s = service;
        // A filter that returns true has fully handled the request, so the ancestors are not
        // asked.
        if (s != null && s.filterConnection(source, remote, request, response)) return true;
        return super.handleIncomingConnection(source, remote, request, response);
    }

    /** The ancestors' services may filter the request first, then this service handles it. */
    boolean handleIncomingConnection(final InetAddress remote, final HTTPRequest request,
                                     final HTTPResponse response) throws IOException {
        // Calls the ChildContainer version directly, so this service's own filterConnection is not
        // applied to its own requests.
        if (super.handleIncomingConnection(this, remote, request, response)) return true;
        final MivitecService s = service;
        // Without a running service the request counts as unhandled.
        if (s == null) return false;
        s.handleConnection(remote, request, response);
        return true;
    }

    // ------------------------------------------------ display and permissions

    boolean allowedToDisplayComponent(final Container from) {
        // Same pattern for all the checks below: this service may refuse, a null service refuses
        // nothing, and the final word is passed up.
        final MivitecService s = service;
        if (s != null && !s.allowedToDisplayComponent(from)) return false;
        return super.allowedToDisplayComponent(from);
    }

    Frame createFrame(final Container from, final String name) {
        final MivitecService s = service;
        if (s != null && !s.allowedToCreateFrame(from)) return null;
        return super.createFrame(from, name);
    }

    JFrame createJFrame(final Container from, final String name) {
        final MivitecService s = service;
        if (s != null && !s.allowedToCreateFrame(from)) return null;
        return super.createJFrame(from, name);
    }

    boolean requestSystemExit(final Container from) {
        final MivitecService s = service;
        if (s != null && !s.allowedToRequestSystemExit(from)) return false;
        return super.requestSystemExit(from);
    }

    boolean restartClient(final Container from) {
        final MivitecService s = service;
        if (s != null && !s.allowedToRequestClientRestart(from)) return false;
        return super.restartClient(from);
    }

    void setDisplayComponent(final JComponent component) {
        // A refused component is dropped silently and the display is left as it was.
        if (!allowedToDisplayComponent(this)) return;
        displayComponent = component;
        revalidateDisplay(this, false);
    }

    public JComponent getDisplayComponent() { return displayComponent; }

    /**
     * Shortcuts with this container as the requester.
     */
    Frame createFrame(final String name) { return createFrame(this, name); }
    JFrame createJFrame(final String name) { return createJFrame(this, name); }
    boolean requestSystemExit() { return requestSystemExit(this); }
    boolean restartClient() { return restartClient(this); }
    void revalidateDisplay(final boolean recreate) { revalidateDisplay(this, recreate); }

    void printClassLoaderURLs() {
        // Walks the whole parent chain. Loaders that are not URLClassLoaders are logged without
        // URLs.
        for (ClassLoader cl = getClassLoader(); cl != null; cl = cl.getParent()) {
            log("Class loader " + cl);
            if (!(cl instanceof URLClassLoader)) continue;
            final URL[] urls = ((URLClassLoader) cl).getURLs();
            for (int i = 0; i < urls.length; i++) log("  " + urls[i]);
        }
    }
}
