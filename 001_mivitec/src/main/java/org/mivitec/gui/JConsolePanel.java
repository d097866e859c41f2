package org.mivitec.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * A titled panel showing console text, kept scrolled to the end.
 */
public class JConsolePanel extends JPanel {
    private TitledBorder border;
    private JTextArea text;

    public JConsolePanel(String title) {
        super(new BorderLayout());
        border = BorderFactory.createTitledBorder(title);
        setBorder(border);
        text = new JTextArea();
        text.setEditable(false);
        text.setFont(new Font("Monospaced", Font.PLAIN, 12));
        add("Center", new JScrollPane(text));
    }

    public void setTitle(String title) {
        // The title must not be null.
        if (title.equals(border.getTitle()))
            return;
        border.setTitle(title);
        repaint();
    }

    /** Replaces the text only when it changed, and shows its end */
    public void updateText(String newText) {
        if (newText == null)
            newText = "";
        // Skipping unchanged text avoids resetting the area and moving the caret on every refresh.
        if (newText.equals(text.getText()))
            return;
        text.setText(newText);
        // Moving the caret to the end scrolls the view to the last line.
        text.setCaretPosition(text.getDocument().getLength());
    }
}
