/*
 * Swing helpers: selecting the Nimbus look and feel, centring a size within the usable area of the
 * default screen, turning a stack trace into text, and finding a window ancestor to parent
 * dialogs.
 */
package org.mivitec.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class GUIUtils {

  /**
   * If Nimbus is not installed, the current look and feel stays; the system one is set only when
   * setting Nimbus throws.
   */
  public static void setNimbusUI() {
    try {
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
        if ("Nimbus".equals(info.getName())) {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (Exception e) {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ignore) {
      }
    }
  }

  public static Rectangle getScreenCentredBounds(int w, int h) {
    return getScreenCentredBounds(new Dimension(w, h));
  }

  /**
   * Centres within the usable area of the default screen: for an area at 0,0 of 1920x1040, an
   * 800x600 box goes to 560,220. A box larger than the area gets a negative offset, which Math.max
   * clamps to 0.
   */
  public static Rectangle getScreenCentredBounds(Dimension d) {
    Rectangle scrBnd = getMaximumBounds();
    int x = Math.max(0, scrBnd.x + (scrBnd.width - d.width) / 2);
    int y = Math.max(0, scrBnd.y + (scrBnd.height - d.height) / 2);
    return new Rectangle(x, y, d.width, d.height);
  }

  public static Rectangle getCentredBounds(Dimension d, Rectangle scrBnd) {
    int x = Math.max(0, scrBnd.x + (scrBnd.width - d.width) / 2);
    int y = Math.max(0, scrBnd.y + (scrBnd.height - d.height) / 2);
    return new Rectangle(x, y, d.width, d.height);
  }

  /**
   * The default screen's bounds minus its insets, such as a taskbar or menu bar.
   */
  public static Rectangle getMaximumBounds() {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    Rectangle scrBnd = gc.getBounds();
    return new Rectangle(scrBnd.x + insets.left, scrBnd.y + insets.top,
            scrBnd.width - insets.left - insets.right, scrBnd.height - insets.top - insets.bottom);
  }

  /**
   * The bytes are decoded with the platform default charset.
   */
  public static String getErrorTrace(Throwable t) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    PrintStream p = new PrintStream(bo);
    t.printStackTrace(p);
    p.flush();
    return new String(bo.toByteArray()) ;
  }

  public static Frame getApplicationFrame(final Component c) {
    return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
  }

  /**
   * Prefers the nearest internal frame, then dialog, then frame, and falls back to the component
   * itself when it has none of these ancestors.
   */
  public static Component getSuitableDialogParent(Component comp) {
    Component parent = SwingUtilities.getAncestorOfClass(JInternalFrame.class, comp);
    if (parent == null) {
      parent = SwingUtilities.getAncestorOfClass(JDialog.class, comp);
    }
    if (parent == null) {
      parent = SwingUtilities.getAncestorOfClass(JFrame.class, comp);
    }
    if (parent == null) {
      parent = comp;
    }
    return parent;
  }

}
