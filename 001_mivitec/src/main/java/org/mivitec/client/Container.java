package org.mivitec.client;

import java.awt.Frame;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;

/**
 * Base of the Mivitec container tree: a container loads its NML (inline or from its
 * content source), holds the child containers and services declared there, and owns
 * the thread group, console, environment and event queue of what runs inside it.
 */
public abstract class Container {
    /**
     * Milliseconds to wait after a failed load before trying again, unless a forced refresh asks
     * sooner. 30000 is the 30 seconds the load error message reports.
     */
    public static final long LOAD_RETRY_DELAY = 30000;

    private URI contentSource;
    private long refreshDelay;
    private MivitecThreadGroup threadGroup;
    private ArrayList children;
    private HashMap env;
    private ArrayList eventListeners;
    private LinkedList eventQueue;
    private Thread eventThread;
    private volatile CharSequence nmlContent;
    /**
     * Volatile because refresh(), dispose() and the load may run on different threads than the
     * housekeeping pass that reads these flags.
     */
    private volatile boolean disposed, reloadPending, forceLoad, loadFailed;
    private volatile long lastLoad;

    Container(URI contentSource, long refreshDelay) {
        this.contentSource = contentSource;
        this.refreshDelay = refreshDelay;
        threadGroup = new MivitecThreadGroup(Thread.currentThread().getThreadGroup(), this);
        children = new ArrayList();
        env = new HashMap();
        eventListeners = new ArrayList();
        eventQueue = new LinkedList();
        // -1 means never loaded, so reloadRequired() is true on the first housekeeping pass.
        lastLoad = -1;
    }

    // ------------------------------------------------------------ tree

    Container getParent() { return null; }

    public int childCount() {
        synchronized (children) { return children.size(); }
    }

    public Container getChildAt(int index) {
        synchronized (children) { return (Container) children.get(index); }
    }

    /** Finds a container by a path relative to this one: "" or "/" is this container, "/a/b" child b of child a. */
    public Container getContainerAtPath(String path) {
        Container current = this;
        // Empty segments are skipped, so "", "/" and "a//b" all work. The first id with no
        // matching child ends the walk with null.
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length && current != null; i++) {
            if (parts[i].length() == 0) continue;
            Container next = null;
            for (int c = 0; c < current.childCount() && next == null; c++) {
                Container child = current.getChildAt(c);
                if (parts[i].equals(child.getID())) next = child;
            }
            current = next;
        }
        return current;
    }

    public Container addChildContainer(String id, URI src, CharSequence nml, ClassLoader cl, long refresh) {
        return addChild(new ChildContainer(this, id, src, nml, cl, refresh));
    }

    ServiceContainer addService(String id, URI src, String code, CharSequence body, ClassLoader cl, long refresh) {
        return (ServiceContainer) addChild(new ServiceContainer(this, id, src, code, body, cl, refresh));
    }

    private Container addChild(Container child) {
        synchronized (children) { children.add(child); }
        return child; // loaded by the next housekeeping pass
    }

    public boolean deleteChild(Container child) {
        boolean removed;
        synchronized (children) { removed = children.remove(child); }
        // The child is disposed even when it was not in this container's list.
        child.dispose();
        return removed;
    }

    public void delete() {
        if (getParent() != null) getParent().deleteChild(this);
        else dispose();
    }

    // ------------------------------------------------------------ identity

    public abstract String getClientID();
    public abstract String getID();
    public abstract String getAbsolutePath();
    public abstract String getRelativePath();
    public abstract URI getLocation();
    public abstract URI getMivitecServerURI();
    public abstract int getUtilisationPercent();
    public abstract URI createRedirectedURI(URI uri, boolean ignoreRepeatVisits);

    public URI createRedirectedURI(URI uri) {
        return createRedirectedURI(uri, false);
    }

    public URI getContentSource() { return contentSource; }

    // ------------------------------------------------------------ lifecycle

    abstract ClassLoader getClassLoader();

    /** Before (re)loading the NML: the old children go, the old NML is forgotten. */
    void onBeforeLoad() {
        // Snapshot and clear under the lock, then dispose outside it, so no child is disposed
        // while the children lock is held.
        Object[] old;
        synchronized (children) {
            old = children.toArray();
            children.clear();
        }
        for (int i = 0; i < old.length; i++) ((Container) old[i]).dispose();
        nmlContent = null;
    }

    void onAfterLoad() { }

    boolean reloadRequired() {
        long now = System.currentTimeMillis();
        // After a failure at t=0, a call at t=10s returns false even with a refresh pending,
        // unless forced. At t=31s it returns true because of loadFailed.
        if (loadFailed && !forceLoad && now - lastLoad < LOAD_RETRY_DELAY) return false;
        // The refresh delay must be strictly exceeded. A refresh() or a failed last load triggers
        // a reload regardless of the delay.
        return lastLoad < 0 || reloadPending || loadFailed || now - lastLoad > getRefreshDelay();
    }

    public long getRefreshDelay() { return refreshDelay; }

    /** Marks this container for a reload of its NML; a forced reload also bypasses caches. */
    public void refresh(boolean force) {
        // Only set here. load() reads and clears it, so a forced request survives until the next
        // load.
        if (force) forceLoad = true;
        reloadPending = true;
    }

    /** Run about every second: reloads this container and its descendants when due. */
    void housekeeping() {
        if (isDisposed()) return;
        if (reloadRequired()) load();
        Object[] current;
        // Iterate over a snapshot, so children added or removed meanwhile don't disturb the loop.
        // Descendants are visited depth first.
        synchronized (children) { current = children.toArray(); }
        for (int i = 0; i < current.length; i++) ((Container) current[i]).housekeeping();
    }

    private void load() {
        // The flags are cleared and lastLoad stamped before loading, so a refresh() arriving
        // during the load causes another one. The retry delay counts from the start of this
        // attempt.
        boolean force = forceLoad;
        forceLoad = false;
        reloadPending = false;
        lastLoad = System.currentTimeMillis();
        try {
            onBeforeLoad();
            // Once resolved, the source is absolute and is not resolved again on later loads.
            if (contentSource != null && !contentSource.isAbsolute() && getLocation() != null) {
                contentSource = getLocation().resolve(contentSource);
            }
            CharSequence nml = getNMLContent(); // an inline body, else null
            if (nml == null && contentSource != null) {
                // Only child containers go through the redirect, and a forced load passes true for
                // ignoreRepeatVisits.
                URI uri = (getParent() == null) ? contentSource : createRedirectedURI(contentSource, force);
                log("Loading NML from " + uri);
                nml = new String(AbstractService.getContent(uri, false), "UTF-8"); // the NML must be current
            }
            nmlContent = nml;
            // Cleared before parsing. A parse failure sets it again in the catch below.
            loadFailed = false;
            if (nml != null) new NMLParser(this).parseXML(nml);
            onAfterLoad();
        } catch (Throwable t) {
            loadFailed = true;
            log("Error loading NML for " + getRelativePath() + " - retry in " + (LOAD_RETRY_DELAY / 1000) + " seconds", t);
        }
    }

    void dispose() {
        // Set first, so queueEvent(), housekeeping() and restart() stop acting on this container
        // while the subtree is taken down.
        disposed = true;
        Object[] old;
        synchronized (children) { old = children.toArray(); }
        for (int i = 0; i < old.length; i++) ((Container) old[i]).dispose();
        threadGroup.deactivate();
        synchronized (eventQueue) { eventQueue.notifyAll(); }
        synchronized (this) { notifyAll(); }
    }

    public boolean isDisposed() { return disposed; }

    // ------------------------------------------------------------ console

    public MivitecThreadGroup getThreadGroup() { return threadGroup; }

    public void log(String message) {
        threadGroup.getOutputStream().println(message);
    }

    public void log(String message, Throwable thrown) {
        PrintStream out = threadGroup.getOutputStream();
        out.println(message);
        if (thrown != null) thrown.printStackTrace(out);
    }

    public void log(Throwable thrown) {
        thrown.printStackTrace(threadGroup.getOutputStream());
    }

    public String getConsoleOutput() { return threadGroup.getConsoleOutput(); }

    public String getRootConsoleOutput() { return getConsoleOutput(); }

    /** The NML last loaded for this container, null while it is being loaded. */
    public CharSequence getNMLContent() { return nmlContent; }

    // ------------------------------------------------------------ env

    public Map getEnv() {
        // Returns a copy, so callers can iterate it without holding the lock.
        synchronized (env) { return new HashMap(env); }
    }

    public String getEnv(String key) {
        synchronized (env) { return (String) env.get(key); }
    }

    public void setEnv(String key, String value) {
        synchronized (env) { env.put(key, value); }
    }

    /** True if the value of the key is "true". */
    public boolean hasEnv(String key) {
        // Case-insensitive, so "TRUE" counts. A missing key gives false.
        return "true".equalsIgnoreCase(getEnv(key));
    }

    // ------------------------------------------------------------ events

    public void addEventListener(MivitecEventListener listener) {
        synchronized (eventListeners) { eventListeners.add(listener); }
    }

    public void removeEventListener(MivitecEventListener listener) {
        synchronized (eventListeners) { eventListeners.remove(listener); }
    }

    /** Queues an event for the listeners, delivered on a thread of this container's group. */
    public boolean queueEvent(String event) {
        if (isDisposed()) return false;
        synchronized (eventQueue) {
            eventQueue.add(event);
            // The dispatcher is started lazily, and at most one runs at a time, inside this
            // container's thread group.
            if (eventThread == null) {
                eventThread = new Thread(threadGroup, new EventDispatcher(), "Mivitec Event Dispatcher");
                eventThread.start();
            }
        }
        return true;
    }

    class EventDispatcher implements Runnable {
        public void run() {
            while (true) {
                String event;
                synchronized (eventQueue) {
                    // eventThread is cleared under the same lock queueEvent() takes, so an event
                    // added after this check starts a fresh dispatcher. Once disposed, queued
                    // events are dropped.
                    if (eventQueue.isEmpty() || isDisposed()) {
                        eventThread = null;
                        return;
                    }
                    event = (String) eventQueue.removeFirst();
                }
                Object[] listeners;
                // Snapshot, so listeners may add or remove themselves inside handleEvent.
                synchronized (eventListeners) { listeners = eventListeners.toArray(); }
                for (int i = 0; i < listeners.length; i++) {
                    try {
                        ((MivitecEventListener) listeners[i]).handleEvent(event);
                    } catch (Exception e) {
                        // The failure is logged and the remaining listeners still receive the
                        // event.
                        log("Error handling event " + event, e);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------ display and permissions

    void yield(Container from) {
        Thread.yield();
    }

    public void yield() {
        this.yield(this);
    }

    boolean allowedToDisplayComponent(Container from) { return true; }

    void revalidateDisplay(Container from, boolean userInteraction) { }

    abstract Frame createFrame(Container from, String name);
    abstract JFrame createJFrame(Container from, String name);
    abstract boolean requestSystemExit(Container from);
    abstract boolean restartClient(Container from);

    public JComponent getDisplayComponent() { return null; }

    public boolean isAcceptingConnections() { return false; }

    // ------------------------------------------------------------ network

    abstract void acceptConnection(ServiceContainer source, int timeout) throws IOException;

    abstract boolean handleIncomingConnection(ServiceContainer source, InetAddress remote,
                                              HTTPRequest request, HTTPResponse response) throws IOException;
}
