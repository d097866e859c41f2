package org.mivitec.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * AboutBox displays a simple "about" box with text given as HTML.
 * The box shows the HTML text in a JEditorPane and has buttons
 * for the user to close the box or to visit the webpage at a URI given in the
 * constructor.
 */
public class AboutBox extends JDialog implements ActionListener {
	private URI projectHomepage;  // URI for the project's home page.
	private JButton browseToPage; // Button for transferring control to project page.
	private JButton close;        // Close button to close the dialog.

	/**
	* The constructor displays a simple "about box" with the given text.
	* The text, htmlSource, should be HTML. The third parameter, url, is the URI for
	* the project homepage.
	*/
	public AboutBox(JFrame frame, String htmlSource, URI url) {
		// Modal, so input to the owning frame is blocked until this dialog is disposed.
		super(frame, "About Mivitec", true);
		projectHomepage = url;
		JPanel content = new JPanel(new BorderLayout(10,10));
		content.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		// The "text/html" content type makes the pane render htmlSource as HTML rather than show
		// the markup.
		JEditorPane htmlDisplay = new JEditorPane("text/html", htmlSource);
		htmlDisplay.setEditable(false);
		htmlDisplay.setBackground(Color.white);

		browseToPage = new JButton("Go to Project Webpage...");
		browseToPage.addActionListener(this);
		close = new JButton("Close");
		close.addActionListener(this);
		JPanel buttonBar = new JPanel(new BorderLayout(10,10));
		buttonBar.add("West",browseToPage);
		buttonBar.add("East",close);

		content.add("South",buttonBar);
		content.add("Center",new JScrollPane(htmlDisplay));
		add("Center",content);

		Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
				getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		int width = 400;
		int height = 250;
		// Centres the fixed 400x250 box on the default screen; on 1920x1080 the origin is
		// (960-200, 540-125) = (760, 415).
		setBounds(new Rectangle(bounds.width/2 - width/2, 
				bounds.height/2 - height/2, width, height));
	}

	public void actionPerformed(ActionEvent evt) {
		// Sources are compared by identity, so only these two buttons trigger an action.
		if (evt.getSource() == close)
			dispose();
		else if (evt.getSource() == browseToPage) {
			// Any failure to open the browser is ignored and the dialog stays open.
			try {
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(projectHomepage);
				// Reached only if browse returned without throwing.
				dispose();
			} catch (Throwable e) {
			}
		}
	}
}
