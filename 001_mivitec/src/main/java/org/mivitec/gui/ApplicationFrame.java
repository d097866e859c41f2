package org.mivitec.gui;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.mivitec.util.GUIUtils;

/**
 * Top-level application window: sized to the usable screen area, and calling
 * frameCloseRequested() when the user closes it.
 */
public class ApplicationFrame extends JFrame {

    public ApplicationFrame(String title) {
        super(title);
        // Swing does not close the window itself. frameCloseRequested() decides, so a subclass can
        // refuse or confirm the close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Bounds are taken once, at construction. Later screen changes are not followed.
        setBounds(getMaximumBounds());
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frameCloseRequested();
            }
        });
    }

    /** Called when the window is closed by the user; disposes the frame by default */
    protected void frameCloseRequested() {
        dispose();
    }

    /** Sets up the look and feel; safe to call when headless */
    public static void initialise() {
        GUIUtils.setNimbusUI();
    }

    public static Rectangle getScreenCentredBounds(int width, int height) {
        return GUIUtils.getScreenCentredBounds(width, height);
    }

    public static Rectangle getMaximumBounds() {
        return GUIUtils.getMaximumBounds();
    }
}
