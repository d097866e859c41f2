/*
 * Runs the client as an applet or as a desktop-launched program. init reads parameters, falling
 * back to a supplied defaults map, resolves the root NML URI against the codebase and records a
 * startup log, then schedules a UIBuilder on the event thread to install the DisplayPanel in the
 * enclosing frame. start builds a fresh RootContainer and points the display at it; stop disposes
 * it, and close also stops and exits the JVM. Drag-out and restore callbacks switch between
 * in-page and framed modes by updating closeListener, embedded and embeddedSize and rebuilding the
 * UI. queueEvent, setEnv and getEnv route calls by path into the container tree under the instance
 * lock.
 */
package org.mivitec.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import netscape.javascript.JSObject;

import org.mivitec.gui.ApplicationFrame;

/**
 * Mivitec Applet.
 */
public class MivitecApplet extends JApplet implements MivitecSystemContext {
    /** Applet parameter 'id', HTML id of the applet container. */
    public static final String ID = "id";

    /** Client ID key. */
    public static final String CLIENT_ID = "MivitecClientID";

    /** Current version of client ID. */
    public static final String CLIENT_ID_VERSION = "N501:";

    /** Utilisation percentage applet parameter. */
    public static final String UTILISATION = "utilisation";

    /** Thank-you page applet parameter. */
    public static final String THANKYOU_PAGE = "thankyouPage";

    /**
     * Frame found by findTopLevelFrame on each UI build; close hides and disposes it.
     */
    private JFrame topFrame;
    /**
     * Set only through init(Map, URL); while null, getCodeBase uses the applet's own codebase.
     */
    private URL codebase;
    private URI rootNML;

    /**
     * Replaced at the end of init by the captured log, including any startup stack trace.
     */
    private String startupMessages = "<<Starting...>>";

    /**
     * Random 64-bit value in hex, created in init and sent as the tk query parameter to the
     * thank-you page.
     */
    private String terminateKey;

    /**
     * Consulted by getParameter only when the applet lookup returns null or throws.
     */
    private Map parameterDefaults;

    private DisplayPanel displayPanel;
    /**
     * Kept within 10..100 by both init and the popup setter; volatile because the popup and the
     * timer read it from other threads.
     */
    private volatile int utilisationPercent;
    private volatile Dimension embeddedSize;
    /**
     * Armed by drags in DisplayPanel, consumed once by isAppletDragStart and cleared by reset.
     */
    private volatile boolean dragoutEnabled;
    /**
     * True while shown inside the page; setAppletCloseListener clears it and appletRestored sets
     * it again.
     */
    private volatile boolean embedded;
    private volatile boolean isJNLP;
    private volatile boolean isWebStart;
    private volatile boolean isApplet;
    /**
     * True only when both the isWebStart and nogui parameters are present; also reported by
     * isBackgroundClient.
     */
    private volatile boolean noGUI;

    /**
     * Non-null while the applet is dragged out of the page; close then delegates to it instead of
     * exiting.
     */
    private volatile ActionListener closeListener;

    /**
     * Replaced on every start and disposed on stop; the timer tick and the path lookups read it.
     */
    private RootContainer rootContainer;

    static {
        // Failures in these one-time setup calls are swallowed so that loading the class cannot
        // fail; with the ImageIO cache off, image reads do not use disk-based cache files.
        try {
            ApplicationFrame.initialise();
        } catch (Exception e) {
        }
        try {
            ImageIO.setUseCache(false);
        } catch (Throwable t) {
        }
    }

    /*
     * Builds the applet UI and locates its top-level frame.
     */
    class UIBuilder implements Runnable {
        /**
         * When true, run also resizes to embeddedSize; only appletRestored schedules a resizing
         * build.
         */
        boolean resize;

        UIBuilder(boolean resize) {
            this.resize = resize;
        }

        /**
         * Builds an undecorated frame with the same title, bounds and graphics configuration and
         * moves the applet into its centre; the new frame is shown before the old one is hidden
         * and disposed, so the applet is never left without a visible frame.
         */
        private JFrame undecorateFrame(final JFrame f) {
            final Rectangle bounds = f.getBounds();
            final String title = f.getTitle();
            final GraphicsConfiguration gConfig = f.getGraphicsConfiguration();
            JFrame nf = new JFrame(title, gConfig);
            nf.setBounds(bounds);
            nf.setUndecorated(true);
            f.removeAll();
            nf.getContentPane().add("Center", MivitecApplet.this);
            nf.setVisible(true);
            f.setVisible(false);
            f.dispose();
            return nf;
        }

        /**
         * Walks up the parent chain from the applet to the first JFrame, undecorates it, sets its
         * icon and, while not dragged out (closeListener null), centres it on screen at its
         * current size. Each step has its own guard so one failure does not skip the rest; returns
         * null when no JFrame encloses the applet.
         */
        private JFrame findTopLevelFrame() {
            java.awt.Container current = MivitecApplet.this;
            while (current != null) {
                if (current instanceof JFrame) {
                    JFrame jf = ((JFrame) current);
                    try {
                        if (!jf.isUndecorated()) {
                            jf = undecorateFrame(jf);
                        }
                    } catch (Exception ex) {
                        /* ignore */
                    }
                    try {
                        jf.setIconImage(MivitecSystem.loadMivitecImage());
                    } catch (Exception ex) {
                        /* ignore */
                    }
                    try {
                        if (closeListener == null) {
                            jf.setBounds(ApplicationFrame
                                    .getScreenCentredBounds(jf.getWidth(), jf.getHeight()));
                        }
                    } catch (Exception ex) {
                        /* ignore */
                    }
                    return jf;
                }
                current = current.getParent();
            }
            return null;
        }

        /**
         * Both callers schedule this with invokeLater, so it runs on the event thread; it swaps
         * the content pane for the display panel before touching the frame.
         */
        public void run() {
            /*
             * Add the display panel
             */
            getContentPane().removeAll();
            getContentPane().setLayout(new BorderLayout(10, 10));
            getContentPane().add("Center", displayPanel);

            /* Find containing frame of applet */
            topFrame = findTopLevelFrame();
            // In background mode the frame is discarded and no timer or popup is started.
            if (noGUI) {
                topFrame.setVisible(false);
                topFrame.dispose();
                return;
            }

            displayPanel.setTopFrame(topFrame);

            /* Resize to current embedded size */
            if (resize && embeddedSize != null) {
                resize(embeddedSize);
            }

            /* Restart the update timer */
            displayPanel.stopUpdates();
            displayPanel.startUpdates();

            /* Ensure everything is refreshed */
            displayPanel.revalidate();
            repaint();

            /* Initialise the popup */
            MivitecPopup popup = new AppletPopup(displayPanel);
            // The popup is shown and immediately hidden, so it is realised once without staying on
            // screen.
            popup.setVisible(true);
            popup.setVisible(false);
        }
    }

    /**
     * Returns false without exiting when dragged out (the close listener handles it) or when
     * embedded, unless running as a background client. Otherwise it hides the frame, stops the
     * containers and waits two seconds, and the finally block calls System.exit in a privileged
     * action, so the true result reaches a caller only if the exit is refused.
     */
    public boolean close() {
        if (closeListener != null && !isBackgroundClient()) {
            closeListener.actionPerformed(null);
            return false;
        }
        if (embedded && !isBackgroundClient()) return false;
        try {
            try {
                topFrame.setVisible(false);
                topFrame.dispose();
            } catch (Exception ex) {
                /* ignore */
            }
            stop();
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                /* ignore */
            }
            return true;
        } finally {
            try {
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        System.exit(0);
                        /* Should not get here */
                        return null;
                    }
                });
            } catch (Exception ex) {
                /* ignore */
            }
        }
    }

    public boolean isBackgroundClient() {
        return noGUI;
    }

    public String getTerminateKey() {
        return terminateKey;
    }

    class AppletPopup extends MivitecPopup {
        AppletPopup(MainDisplay display) {
            super(display);
        }

        protected int getUtilisationPreference() {
            return utilisationPercent;
        }

        protected void setUtilisationPreference(int p) {
            // Clamps the preference, e.g. 5 becomes 10 and 150 becomes 100, and publishes it as a
            // string system property.
            utilisationPercent = Math.min(Math.max(10, p), 100);
            MivitecSystem.systemProperties.put("utilisationPercent", "" + utilisationPercent);
        }

        protected void closeRequested() {
            close();
        }
    }

    /**
     * Main display of the applet; its one-second timer drives both container switching and display
     * refresh.
     */
    class DisplayPanel extends MainDisplay implements ActionListener {
        private Point pressPoint;
        private Timer updateTimer;

        /**
         * Calling this while a timer runs does nothing; it shares the panel's lock with
         * stopUpdates.
         */
        synchronized void startUpdates() {
            if (updateTimer != null) return;
            updateTimer = new Timer(1000, this);
            updateTimer.start();
        }

        synchronized void stopUpdates() {
            if (updateTimer != null) updateTimer.stop();
            updateTimer = null;
        }

        /**
         * On each timer tick, if the current container has been disposed, switches to the first
         * child of the root that has a display component, or to the root itself when none has;
         * otherwise refreshes the display. Exceptions are swallowed so they never reach the event
         * thread.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                Container c = getCurrentContainer();
                if (c != null && c.isDisposed()) {
                    for (int i = 0; i< rootContainer.childCount(); i++) {
                        Container ic = rootContainer.getChildAt(i);
                        if (ic.getDisplayComponent() != null) {
                            setContainer(ic);
                            return;
                        }
                    }
                    setContainer(rootContainer);
                } else {
                   updateDisplay();
                }
            } catch (Exception ex) {
                /* ignore */
            }
        }

        protected void reset() {
            super.reset();
            // A reset also drops any pending drag-out.
            dragoutEnabled = false; 
        }

        public boolean isEmbedded() {
            return embedded;
        }

        protected void showPopup(MouseEvent me) {
            new AppletPopup(this).show((Component) me.getSource(), me.getPoint().x, me
                    .getPoint().y);
        }

        protected void closeRequested() {
            close();
        }

        public void mousePressed(MouseEvent me) {
            pressPoint = me.getPoint();
            super.mousePressed(me);
        }

        /**
         * Embedded, drag-out is armed only once the pointer moves more than 20 pixels on either
         * axis from the press point: a press at (100,100) dragged to (115,125) arms it because dy
         * is 25. When not embedded, any move-enabled drag that is not a resize arms it.
         */
        public void mouseDragged(MouseEvent me) {
            Point p = me.getPoint();
            if (isEmbedded()) {
                // A drag with no recorded press is ignored.
                if (pressPoint == null) return;
                if (frameMoveEnabled(me) &&
                        (Math.abs(p.x - pressPoint.x) > 20 || Math.abs(p.y - pressPoint.y) > 20))
                    dragoutEnabled = true;
            } else {
                /* Not embedded */
                if (!isResizing() && frameMoveEnabled(me)) {
                    dragoutEnabled = true;
                }
            }
            super.mouseDragged(me);
        }

        protected boolean frameMoveEnabled(MouseEvent me) {
            // Frame moves, and therefore drag-out, are possible only when the isJNLP parameter is
            // present.
            if (!isJNLP) return false;
            return super.frameMoveEnabled(me);
        }

        protected void browseToContainer(URI uri) {
            try {
                // Throwing here sends embedded mode straight to the applet context, which opens
                // the URI in a new window; otherwise the desktop browser is tried first and the
                // applet context is the fallback for any failure.
                if (embedded) throw new Exception();
                Desktop.getDesktop().browse(uri);
            } catch (Throwable ex) {
                /* Fall back to the applet context */
                try {
                    getAppletContext().showDocument(uri.toURL(), "_blank");
                } catch (Throwable ex2) {
                    /* ignore */
                }
            }
        }
    }

    public MainDisplay getMainDisplay() {
        return displayPanel;
    }
    
    /**
     * Resolves the target path from the root; false when there is no root (before start or after
     * stop) or no container at that path.
     */
    public synchronized boolean queueEvent(String target, String event) {
        if (rootContainer == null) return false;
        Container cont = rootContainer.getContainerAtPath(target);
        if (cont == null) return false;
        return cont.queueEvent(event);
    }
    
    public synchronized void setEnv(String target, String key, String value) {
        if (rootContainer == null) return;
        Container cont = rootContainer.getContainerAtPath(target);
        if (cont == null) return;
        cont.setEnv(key, value);
    }
    
    public synchronized String getEnv(String target, String key) {
        if (rootContainer == null) return null;
        Container cont = rootContainer.getContainerAtPath(target);
        if (cont == null) return null;
        return cont.getEnv(key);
    }

    public int getUtilisationPercent() {
        return utilisationPercent;
    }

    /**
     * One-shot: an armed drag yields true only once, then the flag is cleared.
     */
    public boolean isAppletDragStart(MouseEvent me) {
        if (dragoutEnabled) {
            dragoutEnabled = false;
            return true;
        }
        return false;
    }

    public void appletDragStarted() {
        // Keeps the in-page size so that appletRestored can reuse it when the page element's size
        // cannot be read.
        embeddedSize = displayPanel.size();
    }

    /**
     * Called on drag-out: leaves embedded mode and rebuilds the UI without resizing.
     */
    public void setAppletCloseListener(ActionListener l) {
        closeListener = l;
        embedded = false;
        SwingUtilities.invokeLater(new UIBuilder(false));
    }

    public void appletRestored() {
        closeListener = null;
        embedded = true;
        /* First try to get actual HTML element size */
        String id;
        // Reads the element's clientWidth and clientHeight through the JavaScript bridge using the
        // id parameter; on any failure embeddedSize keeps the size saved at drag start.
        if ((id = getParameter(ID)) != null) {
            try {
                JSObject win = ClientIDStore.getWindow(this);
                JSObject doc = (JSObject) win.getMember("document");
                JSObject elem = (JSObject) doc.getMember(id);
                Object wo = elem.getMember("clientWidth");
                Object ht = elem.getMember("clientHeight");
                int w = Integer.parseInt(String.valueOf(wo));
                int h = Integer.parseInt(String.valueOf(ht));
                embeddedSize = new Dimension(w, h);
            } catch (Throwable t) {
                /* ignore */
            }
        }
        SwingUtilities.invokeLater(new UIBuilder(true));
    }

    public URI getRootNML() {
        return rootNML;
    }

    public URL getCodeBase() {
        if (codebase != null) return codebase;
        return super.getCodeBase();
    }

    /**
     * Tries the applet document base, then the documentbase parameter, and returns null when
     * neither yields a URL; errors at each step just fall through.
     */
    public URL getDocumentBase() {
        try {
            URL url = super.getDocumentBase();
            if (url != null) return url;
        } catch (Exception e) {
            // ignore
        }
        try {
            return new URL(getParameter("documentbase"));
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public String getStartupMessages() {
        return startupMessages;
    }

    /**
     * Embedded, asks the page to show the document base again and closes, which does not exit in
     * embedded mode. Otherwise it opens the document base in the desktop browser with
     * MivitecND.jnlp replaced by MivitecNDNT.jnlp and then closes; any failure is ignored.
     */
    public void reload() {
        try {
            URL url = getDocumentBase();
            try {
                if (embedded) {
                    getAppletContext().showDocument(url);
                    close();
                    return;
                }
            } catch (Exception ex) {
                /* Ignore */
            }
            String us = url.toString();
            us = us.replace("MivitecND.jnlp", "MivitecNDNT.jnlp");
            Desktop.getDesktop().browse(new URI(us));
            close();
        } catch (Throwable t) {
            /* ignore */
        }
    }

    public String getParameter(String name) {
        try {
            String p = super.getParameter(name);
            if (p != null) return p;
        } catch (Exception e) {
            // ignore
        }
        if (parameterDefaults != null) return (String) parameterDefaults.get(name);
        return null;
    }

    /**
     * Writes all startup output to an in-memory stream so it can be kept as startupMessages and
     * printed in one block at the end.
     */
    public synchronized void init() {
        /* Capture system messages */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ps.println("Mivitec Version: 5.070");
        try {
            terminateKey = Long.toHexString(new SecureRandom().nextLong());
            isJNLP = getParameter("isJNLP") != null;
            isWebStart = getParameter("isWebStart") != null;
            isApplet = getParameter("isApplet") != null;
            // nogui is honoured only together with isWebStart.
            noGUI = isWebStart && getParameter("nogui") != null;
            embedded = false;
            String e = getParameter("embedded");
            // Only the value true, ignoring case and surrounding spaces, turns on embedded mode.
            if (e != null && e.trim().toLowerCase().equals("true")) {
                embedded = true;
            }
            String id = getParameter("id");
            if (id != null) {
                ps.println("Mivitec Applet HTML ID: " + id);
            } else {
                ps.println("Mivitec running from Desktop");
            }
            String nmlUri = getParameter("root");
            if (nmlUri == null || nmlUri.trim().length() == 0) {
                ps.println("Warning: No root NML URI supplied (should be an applet parameter 'root')");
                ps.println("Will look for NML called 'Default.nml'");
                nmlUri = "Default.nml";
            }
            URI codeURI = getCodeBase().toURI();
            // A relative root resolves under the codebase, e.g. a codebase ending in /app/ and
            // root nml/Main.nml give .../app/nml/Main.nml. If the result is not under the
            // codebase, only its path is re-resolved against the codebase, so an absolute URI on
            // another host keeps just its path on the codebase host.
            rootNML = codeURI.resolve(nmlUri);
            ps.println("Mivitec - Codebase: " + codeURI);
            ps.println("Mivitec - Root NML: " + rootNML);
            if (!rootNML.toString().startsWith(codeURI.toString())) {
                rootNML = codeURI.resolve(rootNML.getPath());
                ps.println("Root NML URI must be relative to the codebase");
                ps.println("Will look for NML called '" + rootNML + "'");
            }
            // The system properties receive the unresolved root string as given, not rootNML.
            MivitecSystem.initialiseMivitecSystemProperties(false, embedded, isJNLP, isApplet, isWebStart,
                    noGUI, false, getParameter("maxHeap"), nmlUri, codeURI.toString());
            embeddedSize = null;
            displayPanel = new DisplayPanel();
            utilisationPercent = 100;
            try {
                // A missing or unparseable value leaves 100; a parsed one is clamped, e.g. 0
                // becomes 10.
                utilisationPercent = Math.min(100, Math.max(10, Integer
                        .parseInt(getParameter(UTILISATION))));
            } catch (Exception ex) {
                /* ignore */
            }
            MivitecSystem.systemProperties.put("utilisationPercent", "" + utilisationPercent);
            String agent = getParameter("userAgent");
            try {
                if (agent != null) {
                    // A supplied agent is URL-decoded as UTF-8; without one, the agent is Java/
                    // followed by the runtime version. A decode failure is printed straight to
                    // standard output, outside the captured log.
                    agent = URLDecoder.decode(agent, "UTF-8");
                } else {
                    agent = "Java/" + System.getProperty("java.version");
                }
                MivitecSystem.systemProperties.put("userAgent", agent);
                ps.println("User Agent: " + agent);
            } catch (Exception ex) {
                System.out.println("Warning: failed to set user-agent (" + agent + ")");
            }
            ps.println("Terminate Key: " + terminateKey);
            ps.println("Mivitec started");
            startupMessages = new String(baos.toByteArray());
            SwingUtilities.invokeLater(new UIBuilder(false));
            showThankyouPage();
        } catch (Throwable t) {
            ps.println("Error Starting Mivitec");
            t.printStackTrace(ps);
        }
        startupMessages = new String(baos.toByteArray());
        System.out.println(startupMessages);
    }
    
    /**
     * Defaults and codebase must be stored before init runs, since init reads both through
     * getParameter and getCodeBase.
     */
    public synchronized void init(Map defaults, URL codeBase) {
        this.parameterDefaults = defaults;
        this.codebase = codeBase;
        init();
    }

    /**
     * Disposes any previous root before replacing it, so start can be called again after an
     * earlier start.
     */
    public synchronized void start() {
        if (rootContainer != null) rootContainer.dispose();
        rootContainer = new RootContainer(this);
        if (displayPanel != null) displayPanel.setContainer(rootContainer);
    }

    /**
     * Stops the timer and detaches the display before disposing, so no tick works on the disposed
     * root.
     */
    public synchronized void stop() {
        if (displayPanel != null) {
            displayPanel.stopUpdates();
            displayPanel.setContainer(null);
        }
        if (rootContainer != null) rootContainer.dispose();
        rootContainer = null;
    }
    
    /**
     * Skipped in applet mode. The terminate key is appended with ? or & as needed: done?x=1
     * becomes done?x=1&tk=KEY and done becomes done?tk=KEY; the result is resolved against the
     * document base, so relative pages work.
     */
    public void showThankyouPage() {
        try {
            if (isApplet) return;
            String url = getParameter(THANKYOU_PAGE);
            if (url == null || url.trim().length() == 0) {
                System.out.println("No thankyou page URL provided");
                return;
            }
            String finalUrl;
            if (url.indexOf("?")>0) {
                if (!url.endsWith("&")) url += "&";
                finalUrl = url + "tk=" + terminateKey;
            } else {
                finalUrl = url + "?tk=" + terminateKey;
            }
            URI thanks = getDocumentBase().toURI().resolve(new URI(finalUrl));
            Desktop.getDesktop().browse(thanks);
        } catch (Exception ex) {
            System.out.println("Error showing thankyou page");
            ex.printStackTrace();
        }
    }
}
