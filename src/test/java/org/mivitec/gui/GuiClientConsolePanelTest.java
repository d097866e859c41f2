package org.mivitec.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.time.Duration;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class GuiClientConsolePanelTest
{
	static Rectangle modelToView(JTextArea area, int pos)
	{
		try {
			return area.modelToView2D(pos).getBounds();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void updateTextReplacesOnlyChangedTextAndShowsTheEnd() throws Exception
	{
		// The body runs on another thread and is abandoned after 20 s; Swing work goes through
		// invokeAndWait.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			// One-element arrays so the lambdas can assign them.
			JConsolePanel[] panel = new JConsolePanel[1];
			JFrame[] frame = new JFrame[1];
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < 200; i++)
				text.append("line " + i + "\n");
			SwingUtilities.invokeAndWait(() -> {
				panel[0] = new JConsolePanel("");
				frame[0] = new JFrame("console");
				frame[0].getContentPane().add("Center", panel[0]);
				frame[0].setSize(400, 300);
				frame[0].setVisible(true);
				panel[0].setTitle("Container Location: /x");
				panel[0].updateText(text.toString());
			});
			// Lets events already queued on the event thread run before the checks.
			SwingUtilities.invokeAndWait(() -> {});
			try {
				SwingUtilities.invokeAndWait(() -> {
					// The panel's first child is the scroll pane around the text area.
					JScrollPane scroll = (JScrollPane) panel[0].getComponent(0);
					JTextArea area = (JTextArea) scroll.getViewport().getView();
					assertEquals(text.toString(), area.getText());
					// the end is in view
					Rectangle view = scroll.getViewport().getViewRect();
					assertTrue(view.y > 0, "not scrolled: " + view);
					assertTrue(view.intersects(modelToView(area, text.length() - 2)), "last line not in view: " + view);

					// the same text again leaves the user's place alone
					area.setCaretPosition(0);
					scroll.getViewport().setViewPosition(new java.awt.Point(0, 0));
					panel[0].updateText(text.toString());
					assertEquals(0, area.getCaretPosition());
					assertEquals(0, scroll.getViewport().getViewPosition().y);

					// new text is shown, with its end
					panel[0].updateText(text + "last\n");
					assertTrue(area.getText().endsWith("last\n"));
					// The caret goes to the end of the document, which brings the end into view.
					assertEquals(area.getDocument().getLength(), area.getCaretPosition());
				});
			} finally {
				SwingUtilities.invokeAndWait(() -> frame[0].dispose());
			}
		});
	}
}
