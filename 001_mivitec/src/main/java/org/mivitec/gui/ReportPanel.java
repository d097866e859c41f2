package org.mivitec.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A strip showing information, status and errors, for the bottom of a frame.
 */
public class ReportPanel extends JPanel {
    private JLabel info;
    private JLabel status;

    public ReportPanel() {
        super(new BorderLayout(10, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        // A space rather than an empty string keeps the label's height, so the strip doesn't
        // collapse before the first message.
        info = new JLabel(" ");
        status = new JLabel(" ");
        add("Center", info);
        add("East", status);
    }

    /** Shows a modal dialog with the message and the error's stack trace */
    public static void showErrorDialog(Component parent, String extraInfo, Throwable e) {
        JTextArea trace = new JTextArea(ErrorPanel.getErrorTrace(e));
        trace.setEditable(false);
        JScrollPane scroll = new JScrollPane(trace);
        // A fixed size, so long traces scroll instead of growing the dialog.
        scroll.setPreferredSize(new Dimension(500, 250));
        // The array shows the message above the trace. The call blocks until the dialog is closed.
        JOptionPane.showMessageDialog(parent, new Object[] {extraInfo, scroll}, "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    public void setInfo(String message) {
        // Resets the red colour left by setError.
        info.setForeground(Color.black);
        info.setText(message);
    }

    public void showStatus(String message) {
        status.setText(message);
    }

    /** Shows the error in this panel and in a dialog */
    public void showError(String extraInfo, Throwable e) {
        setError(extraInfo, e);
        // The panel is updated before the blocking dialog, so it already shows the error behind
        // it.
        showErrorDialog(this, extraInfo, e);
    }

    /** Shows the error in this panel */
    public void setError(String extraInfo, Throwable e) {
        info.setForeground(Color.red);
        // With no throwable only extraInfo is shown. Otherwise the throwable's toString, usually
        // its class and message, is appended.
        info.setText(e == null ? extraInfo : extraInfo + ": " + e);
    }
}
