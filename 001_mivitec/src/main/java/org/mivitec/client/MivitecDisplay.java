/*
 * Draws the client's background: a panel in the display background colour with an image centred in
 * its default view, where the draggable flag decides whether drags on the panel itself move the
 * window.
 */
package org.mivitec.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Mivitec Background.
 */
public class MivitecDisplay extends JPanel {
    protected boolean draggable;
    /**
     * Loaded once for the class; the constructor retries under the class lock while it is still
     * null.
     */
    private static BufferedImage mivitecImage = MivitecSystem.loadMivitecImage();

    /**
     * Standard display.
     */
    public MivitecDisplay() {
        this(true);
    }
    
    /**
     * Create a draggable or non-draggable display.
     * @param draggable whether dragging the display moves the window
     */
    public MivitecDisplay(boolean draggable) {
        super(new BorderLayout(10, 10));
        this.draggable = draggable;
        setBackground(MainDisplay.MIVITEC_BACKGROUND);
        synchronized(MivitecDisplay.class) {
            if (mivitecImage == null) mivitecImage = MivitecSystem.loadMivitecImage();
        }
    }
    
    /**
     * Returns true unconditionally.
     */
    public boolean showMivitecPopup(MouseEvent me) {
        return true;
    }
    
    public boolean dragMovesWindow(JComponent src) {
        // Only drags that start on the panel itself move the window, not those on its children.
        return draggable && src == this;
    }
    
    /**
     * Centres the image, e.g. a 100x50 image on a 400x300 panel is drawn at (150,125). If the
     * image is missing the exception is swallowed after the background fill, so only the colour
     * shows.
     */
    protected void paintDefaultView(Graphics g) {
        try {
            Dimension size = getSize();
            g.setColor(MainDisplay.MIVITEC_BACKGROUND);
            g.fillRect(0, 0, size.width, size.height);
            int imgw, imgh;
            imgw = mivitecImage.getWidth();
            imgh = mivitecImage.getHeight();
            g.drawImage(mivitecImage, (size.width - imgw)/2, (size.height - imgh)/2, null);
        } catch (Exception e) {
            // ignore
        }
    }
}
