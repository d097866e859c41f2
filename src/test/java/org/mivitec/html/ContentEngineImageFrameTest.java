package org.mivitec.html;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The image-recipe window of ImageGenerator's main (needs a display: run under Xvfb). */
@Timeout(30)
public class ContentEngineImageFrameTest
{
	static void textAreas(Container c, List found)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JTextArea) found.add(child);
			else if (child instanceof Container) textAreas((Container) child, found);
		}
	}

	@Test
	void windowComputesTheRecipeAndShowsErrors() throws Exception
	{
		ImageGenerator.ImageFrame[] frame = new ImageGenerator.ImageFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new ImageGenerator.ImageFrame("w=40\nh=30\nim=plain(w,h,rgb(0,0,255))"));
		try
		{
			List areas = new ArrayList();
			textAreas(frame[0].getContentPane(), areas);
			JTextArea input = (JTextArea) areas.get(0), result = (JTextArea) areas.get(1);
			assertEquals("OK", result.getText());

			SwingUtilities.invokeAndWait(() -> {
				input.setText("im=nosuchimage(1)");
				frame[0].getJMenuBar().getMenu(0).getItem(0).doClick(); // "Compute Images", F8
			});
			assertTrue(result.getText().contains("Exception"), result.getText());
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}
}
