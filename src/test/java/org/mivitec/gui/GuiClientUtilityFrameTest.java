package org.mivitec.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** UtilityFrame used by a caller: a frame on a desktop with its report panel, alerts, input and confirm */
@Timeout(30)
public class GuiClientUtilityFrameTest
{
	JFrame window;
	UtilityFrame frame;

	@BeforeEach
	void show() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			window = new JFrame("desktop");
			JDesktopPane desktop = new JDesktopPane();
			window.setContentPane(desktop);
			window.setSize(800, 600);
			frame = new UtilityFrame("Tool") {
				{ installReportPanel(); }
			};
			frame.setBounds(10, 10, 500, 400);
			desktop.add(frame);
			frame.setVisible(true);
			window.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	/**
	 * Depth first; text is matched only against buttons and labels, and null text matches any
	 * component of the type.
	 */
	static Component find(Component c, Class type, String text)
	{
		if (type.isInstance(c) && (text == null
				|| (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				|| (c instanceof JLabel && text.equals(((JLabel) c).getText()))))
			return c;
		if (c instanceof java.awt.Container)
			for (Component k : ((java.awt.Container) c).getComponents()) {
				Component f = find(k, type, text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** the first component of the type and text in a showing window (a closed frame's dialogs are top-level) */
	static Component shown(Class type, String text)
	{
		// getWindows includes dialogs; only showing windows are searched.
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w.isShowing() && find(w, type, text) != null)
				return find(w, type, text);
		return null;
	}

	/** runs a modal call on the event thread, answers its option pane with the button, returns its result */
	<T> T answer(Callable<T> call, String button, String input) throws Exception
	{
		AtomicReference<Object> result = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				// A thrown exception becomes the result, so the wait below ends; a call returning
				// null never counts as finished.
				result.set(e);
			}
		});
		AbstractButton[] b = {null};
		// Polls every 50 ms, failing after 200 tries.
		for (int i = 0; b[0] == null; i++) {
			assertTrue(i < 200, "no dialog");
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> b[0] = (AbstractButton) shown(AbstractButton.class, button));
		}
		SwingUtilities.invokeAndWait(() -> {
			if (input != null)
				((JTextField) find(shown(JOptionPane.class, null), JTextField.class, null)).setText(input);
			b[0].doClick();
		});
		for (int i = 0; result.get() == null; i++) {
			assertTrue(i < 200, "dialog did not return");
			Thread.sleep(50);
		}
		return (T) result.get();
	}

	@Test
	void reportPanelShowsInfoStatusAndErrors() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			frame.setInfoString("loaded 3 images");
			frame.showStatus("idle");
			assertNotNull(find(frame.getReportPanel(), JLabel.class, "loaded 3 images"));
			assertNotNull(find(frame.getReportPanel(), JLabel.class, "idle"));
			frame.setError("Cannot read", new java.io.IOException("gone"));
			JLabel error = (JLabel) find(frame.getReportPanel(), JLabel.class, "Cannot read: java.io.IOException: gone");
			assertEquals(Color.red, error.getForeground());
		});
	}

	@Test
	void alertInputAndConfirmReturnTheAnswers() throws Exception
	{
		assertEquals(Boolean.TRUE, answer(() -> { frame.alert("Done"); return Boolean.TRUE; }, "OK", null));
		assertEquals("images", answer(() -> frame.getUserInput("Folder?", "Input"), "OK", "images"));
		assertEquals(JOptionPane.NO_OPTION, (int) (Integer) answer(
				() -> frame.confirm("Delete?", "Confirm", JOptionPane.YES_NO_OPTION), "No", null));
	}

	@Test
	void alertInputAndConfirmStillAnswerOnceTheFrameIsClosed() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try {
				// setClosed can be vetoed; a veto fails the test.
				frame.setClosed(true);
			} catch (java.beans.PropertyVetoException e) {
				fail(e);
			}
		});
		assertEquals(Boolean.TRUE, answer(() -> { frame.alert("Done"); return Boolean.TRUE; }, "OK", null));
		assertEquals("images", answer(() -> frame.getUserInput("Folder?", "Input"), "OK", "images"));
		assertEquals(JOptionPane.YES_OPTION, (int) (Integer) answer(
				() -> frame.confirm("Delete?", "Confirm", JOptionPane.YES_NO_OPTION), "Yes", null));
	}

	@Test
	void readIconScalesTheResourceAndClearsItsEdges() throws Exception
	{
		// The resource is scaled to 24 wide.
		ImageIcon icon = UtilityFrame.readIcon("resources/nereusv.png", "logo", 24);
		assertEquals(24, icon.getIconWidth());
		assertEquals("logo", icon.getDescription());
		BufferedImage img = (BufferedImage) icon.getImage();
		// >>> 24 takes the alpha of the ARGB pixel: clear at the corner, not clear at (12,2).
		assertEquals(0, img.getRGB(0, 0) >>> 24);
		assertNotEquals(0, img.getRGB(12, 2) >>> 24);
		// A missing resource gives an icon of width -1 rather than an exception.
		assertEquals(-1, UtilityFrame.readIcon("resources/none.png", "x", 24).getIconWidth());
	}
}
