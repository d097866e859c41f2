package org.mivitec.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Internal frame that forwards property changes to propertyChanged and carries a report panel for
 * errors and status text. Its dialog helpers fall back to ordinary dialogs once the frame is
 * closed.
 */
public class UtilityFrame extends JInternalFrame implements PropertyChangeListener {

    private ReportPanel reportPanel;
    private int preferredPercentageSize;
    private double aspectRatio;

    public UtilityFrame(String title) {
        this(title, true, true, true, true);
    }

    public UtilityFrame(String title, boolean resizable, boolean closable,
            boolean maximizable, boolean iconifiable) {
        super(title, resizable, closable, maximizable, iconifiable);
        setPreferredSize(new Dimension(600, 500));
        reportPanel = new ReportPanel();
        preferredPercentageSize = 50;
        // A non-positive ratio means unset, so getAspectRatio derives one from the preferred size
        // instead.
        aspectRatio = -1;
    }

    /** May be overridden so that any problems we have with a property change
     * result in an error dialog being popped up.
     */
    public void handleException(Object source, Throwable e) {
        ReportPanel.showErrorDialog(this,
		"Error responding to update of " + source, e);
    }

    /**
     * This causes the report panel (which shows errors and other information)
     * to get installed as the south component.
     */
    protected void installReportPanel() {
        getContentPane().add("South", reportPanel);
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public double getAspectRatio() {
        if (aspectRatio > 0) {
            return aspectRatio;
        }

        // Default 600x500 gives 1.2. A zero height returns 1.0 rather than dividing by zero.
        Dimension preferred = getPreferredSize();
        if (preferred.height == 0) {
            return 1.0;
        }

        // Multiplying by 1.0 forces floating division; integer 600 / 500 would give 1.
        return preferred.width / (1.0 * preferred.height);
    }

    /**
     * Sets the percentage of the available screen space that this frame
     * would like to occupy.
     */
    public void setPreferredPercentageSize(int percent) {
        preferredPercentageSize = percent;
    }

    /** Returns the percentage of the available space that we reserve for
     * this dialog.
     */
    public int getPreferredPercentageSize() {
        return preferredPercentageSize;
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Subclasses react by overriding propertyChanged, which does nothing here.
        propertyChanged(event.getPropertyName(), event.getNewValue());

    }

    protected void propertyChanged(String name, Object newValue) {
    }

    public ReportPanel getReportPanel() {
        return reportPanel;
    }

    public void setInfoString(String message) {
        reportPanel.setInfo(message);
    }

    public void showStatus(String message) {
        reportPanel.showStatus(message);
    }

    public void alert(String message) {
        alert(message, JOptionPane.INFORMATION_MESSAGE);
    }

    public void alert(String message, int type) {
        alert(message, getTitle(), type);
    }

    public void alert(String message, String title, int type) {
        Component parent = this;
        // Internal dialogs need this frame to be showing, so a closed frame uses a standalone
        // dialog on the enclosing application frame. That frame may be null, and then JOptionPane
        // picks its own default frame.
        if (isClosed()) {
            parent = getApplicationFrame(this);
            JOptionPane.showMessageDialog(parent, message, title, type);
            return;
        }

        JOptionPane.showInternalMessageDialog(parent, message, title, type);
    }

    public String getUserInput(String question, String title) {
        Component parent = this;
        if (isClosed()) {
            // Same closed-frame fallback as alert; returns null if the user cancels.
            parent = getApplicationFrame(this);
            return JOptionPane.showInputDialog(parent, question,
                    title, JOptionPane.QUESTION_MESSAGE);
        }

        return JOptionPane.showInternalInputDialog(parent, question,
                title, JOptionPane.QUESTION_MESSAGE);
    }

    public void showError(String extraInfo, Throwable e) {
        reportPanel.showError(extraInfo, e);
    }

    public void setError(String extraInfo, Throwable e) {
        reportPanel.setError(extraInfo, e);
    }

    protected int confirm(String question, String title, int type) {
        Component parent = this;
        if (isClosed()) {
            parent = getApplicationFrame(parent);
            return JOptionPane.showConfirmDialog(parent, question, title, type);
        }

        return JOptionPane.showInternalConfirmDialog(
                parent, question, title, type);
    }

    public Frame getApplicationFrame() {
        return getApplicationFrame(this);
    }

    /**
     * Wraps a particular component with a border with a given title.
     */
    public static JPanel wrapComponent(String title, JComponent component) {
        JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.setBorder(BorderFactory.createTitledBorder(title));
        borderPanel.add("Center", component);
        return borderPanel;
    }

    public static JPanel wrapField(String title, JTextField field) {
        JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.setBorder(BorderFactory.createTitledBorder(title));
        borderPanel.add("Center", field);
	field.setEditable(false);
	field.setBackground(Color.white);
        return borderPanel;
    }

    public static JPanel labelComponent(String text, JComponent component) {
	return labelComponent(text, -1, component);
    }

    public static JPanel labelComponent(String text, int width,
	JComponent component)
    {
	JPanel rval = new JPanel(new BorderLayout());
	rval.add("Center", component);
	JLabel label = new JLabel(text);
	// A width of zero or less keeps the label's natural width; the height is fixed at 20.
	if(width>0) label.setPreferredSize(new Dimension(width, 20));
	rval.add("West", label);
	return rval;
    }

	/**
	 * Delegates to SwingUtilities.getAncestorOfClass
	 * Tries JInternalFrame, then if no ancestor made of that type JDialog, 
	 *then JFrame.
	 */
	public static Component getSuitableDialogParent(Component child)
	{
		// The nearest internal frame wins over a dialog, which wins over a frame; the child itself
		// is the last resort, so this never returns null unless child is null.
		Component parent = SwingUtilities.getAncestorOfClass(JInternalFrame.class, child);    	
    	
    	if(parent == null)
    	{
    		parent = SwingUtilities.getAncestorOfClass(JDialog.class, child);
    	}
    	if(parent == null)
    	{
    		parent = SwingUtilities.getAncestorOfClass(JFrame.class, child);
    	}
    	if(parent == null)
    	{
    		//Return the child if no ancestor found
    		parent = child;
    	}    	
    	return parent;
	}

    /**
     * Chains up to the top of the component tree and locates the application
     * frame that we are part of.
     *
     * May return null if this cannot be found.
     */
    public static Frame getApplicationFrame(Component component) {
        // The cast holds because the ancestor search on Frame.class only returns a Frame or null.
        return (Frame) SwingUtilities.getAncestorOfClass(
                Frame.class, component);
    }

    /**
     * Returns the screen bounds for a dialog box so that it is centred on
     * a given component (or the whole screen if that component is null).
     */
    public static Rectangle getCentredDialogBounds(JDialog dialog,
            Component component) {
        // -1 for both sizes means the dialog's own preferred size is used.
        return getCentredDialogBounds(dialog, component, -1, -1);
    }

    public static Rectangle getCentredDialogBounds(JDialog dialog,
            Component component, int width, int height) {
        Dimension prefSize = dialog.getPreferredSize();

        int prefWidth = prefSize.width;
        int prefHeight = prefSize.height;
        if (width > 0) {
            prefWidth = width;
        }
        if (height > 0) {
            prefHeight = height;
        }

        Rectangle maxBounds = ApplicationFrame.getMaximumBounds();
        Rectangle base = maxBounds;
        if (component != null) {
            base = component.getBounds();
        }

        // Determine the centred position, but limit it so that the frame will
        // fit on the screen
        int centredX = base.x + (base.width - prefWidth) / 2;
        int centredY = base.y + (base.height - prefHeight) / 2;

        Point point = new Point(centredX, centredY);
        // Clamp to the left and top first, then to the right and bottom of the maximum bounds. If
        // the dialog is larger than those bounds the second clamp wins, so x or y can end up
        // negative.
        centredX = Math.max(0, point.x);
        centredY = Math.max(0, point.y);

        centredX = Math.min(centredX,
		maxBounds.x + maxBounds.width - prefWidth);
        centredY = Math.min(centredY,
                maxBounds.y + maxBounds.height - prefHeight);

        return new Rectangle(centredX, centredY, prefWidth, prefHeight);
    }

    /**
     * Loads a small icon from a resource, scaling as necessary to the required
     * size (both in width and in height).
     */
    public static ImageIcon readIcon(String resource, String description,
            int size) {
        // Any failure to read, scale or edge the image yields an empty icon instead of an
        // exception, so callers always get a usable ImageIcon.
        try {
            BufferedImage image = IconUtils.getImageFromResource(resource);

            image = IconUtils.createScaledImage(image, size);
            // Edges are made transparent after scaling, on the final-size image.
            image = IconUtils.makeTransparentEdges(image);
            return new ImageIcon(image, description);
        } catch (Exception e) {
            return new ImageIcon();
        }
    }
}
