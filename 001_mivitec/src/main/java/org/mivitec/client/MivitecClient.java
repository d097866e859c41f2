/*
 * Runs the client in the background with no display. The constructor resolves the root NML against
 * the codebase the same way the applet does, initialises system properties in no-GUI mode, creates
 * the RootContainer and prints its startup log. Parameters come only from the supplied map. reload
 * disposes the root and wakes any thread blocked in waitForReload, which returns true once a
 * reload has been requested or returns the current flag when its timeout runs out.
 */
package org.mivitec.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Background Mivitec client without a display.
 */
public class MivitecClient implements MivitecSystemContext {
    private URI rootNML;
    private Map params;
    private String startupMessages;
    private URL codebase, jnlpLocation;
    private RootContainer rootContainer;
    /**
     * Set only by reload and never cleared, so after one reload every waitForReload call returns
     * true at once.
     */
    private volatile boolean reload;
    
    /**
     * Creates a client.
     * @param jnlpLocation document base
     * @param codeBase code base
     * @param parameters client parameters
     * @param maxHeap maximum heap setting
     * @throws Exception
     */
    public MivitecClient(URL jnlpLocation, URL codeBase, Map parameters, String maxHeap) throws Exception {
        this(false, jnlpLocation, codeBase, parameters, maxHeap);
    }
    
    /**
     * Creates a client.
     * @param runningAsService true if the client runs as a service
     * @param jnlpLocation document base
     * @param codeBase code base
     * @param parameters client parameters
     * @param maxHeap maximum heap setting
     * @throws Exception
     */
    public MivitecClient(boolean runningAsService, URL jnlpLocation, URL codeBase, Map parameters, String maxHeap)
            throws Exception {
        // The parameter map is used as given by getParameter; a null map fails on the root lookup
        // below.
        this.params = parameters;
        this.codebase = codeBase;
        this.jnlpLocation = jnlpLocation;
        reload = false;
        /* Capture system messages */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ps.println("Mivitec Client Version: 5.070");
        // The whole parameter map is written into the startup log.
        ps.println(parameters);
        String nmlUri = (String) parameters.get("root");
        if (nmlUri == null || nmlUri.trim().length() == 0) {
            ps.println("Warning: No root NML URI supplied (should be a parameter 'root')");
            ps.println("Will look for NML called 'Default.nml'");
            nmlUri = "Default.nml";
        }
        URI codeURI = codeBase.toURI();
        rootNML = codeURI.resolve(nmlUri);
        ps.println("Mivitec Client - Codebase: " + codeURI);
        ps.println("Mivitec Client - Root NML: " + rootNML);
        // Roots outside the codebase keep only their path, re-resolved against the codebase.
        if (!rootNML.toString().startsWith(codeURI.toString())) {
            rootNML = codeURI.resolve(rootNML.getPath());
            ps.println("Root NML URI must be relative to the client codebase");
            ps.println("Will look for NML called '" + rootNML + "'");
        }
        // In the applet's argument order this means not embedded, not JNLP, not applet, not web
        // start and no GUI, with the seventh flag true where the applet passes false.
        MivitecSystem.initialiseMivitecSystemProperties(runningAsService, false, false, false, false, true, true, maxHeap,
                nmlUri, codeURI.toString());
        ps.println("Mivitec Client started");
        startupMessages = new String(baos.toByteArray());
        // The root container exists once construction ends; there is no separate start step.
        rootContainer = new RootContainer(this);
        System.out.println(startupMessages);
    }

    public URI getRootNML() {
        return rootNML;
    }

    public URL getCodeBase() {
        return codebase;
    }

    public URL getDocumentBase() {
        return jnlpLocation;
    }

    public String getStartupMessages() {
        return startupMessages;
    }

    public String getParameter(String name) {
        return (String) params.get(name);
    }

    public int getUtilisationPercent() {
        return 100;
    }

    public boolean isBackgroundClient() {
        return true;
    }

    public String getTerminateKey() {
        return "";
    }

    /**
     * Exits the JVM in a privileged action; false is returned only if the exit is refused.
     */
    public boolean close() {
        try { AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                System.exit(0);
                // Should not get here
                return null;
            }
        });} catch (Exception ex) { /* ignore */ }
        return false;
    }

    public MainDisplay getMainDisplay() {
        return null;
    }
    
    /**
     * Sets the flag and notifies under the lock before disposing the root; the root is left null
     * and is not recreated here.
     */
    public synchronized void reload() {
        reload = true;
        notifyAll();
        if (rootContainer != null) rootContainer.dispose();
        rootContainer = null;
    }
    
    /**
     * The remaining time is recomputed after every wake-up, e.g. a 5000 ms timeout woken at 2000
     * ms without a reload waits 3000 ms more. A timeout of zero or less returns the current flag
     * at once; interruptions are swallowed and the loop continues.
     */
    public synchronized boolean waitForReload(long timeout) {
        long start = System.currentTimeMillis();
        while(true) {
            try {
                if (reload) return true;
                long rem = timeout - (System.currentTimeMillis() - start);
                if (rem>0) wait(rem);
                else return reload;
            } catch (Exception e) {/* ignore */}
        }
    }
}
