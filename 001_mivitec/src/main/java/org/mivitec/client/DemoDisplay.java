/*
 * A Swing display panel shows a heading, a scrollable HTML description, and a side column holding
 * an image with optional plain-text notes for that image. A 10-second Swing Timer moves the shared
 * counter through images, wrapping to zero, and rebuilds the notes each time. Hovering over the
 * small image sets globalShowImage, which pauses the cycling and makes paint draw the current
 * image across the whole display instead of its child components. The timer stops itself once the
 * owner reports that it is disposed.
 */
package org.mivitec.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

public class DemoDisplay extends MivitecDisplay implements ActionListener {

	private JPanel notesPanel;

	private AbstractService owner;

	private ImagePanel imagePanel;

	/**
	 * Index into both images and imageNotes, read by paint, paintComponent and updateDisplay. It
	 * starts at 0, so images must have at least one element.
	 */
	protected int counter;

	protected boolean globalShowImage;

	/**
	 * Only ever set false here, so paint centres the image rather than stretching it.
	 */
	protected boolean upscaleImage;

	protected Timer timer;

	protected BufferedImage[] images;

	/**
	 * May be null. When it is not null, it must be at least as long as images, because it is
	 * indexed by the same counter.
	 */
	protected String[] imageNotes;

	public DemoDisplay(AbstractService owner, String heading,
			String descriptionHTML, BufferedImage[] images) {
		// Null notes leave the notes panel empty for every image.
		this(owner, heading, descriptionHTML, images, null);
	}

	public DemoDisplay(AbstractService owner, String heading,
			String descriptionHTML, BufferedImage[] images, String[] imageNotes) {
		this.owner = owner;

		this.images = images;
		this.imageNotes = imageNotes;

		globalShowImage = false;
		upscaleImage = false;

		JLabel titleLabel = new JLabel(heading);
		titleLabel.setPreferredSize(new Dimension(300, 50));
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 20));
		titleLabel.setBackground(MainDisplay.MIVITEC_BACKGROUND);
		titleLabel.setForeground(Color.white);
		add(BorderLayout.NORTH, titleLabel);

		JScrollPane scrollPane = new JScrollPane(
				createDescriptionComponent(descriptionHTML));
		scrollPane.setBorder(null);
		add(BorderLayout.CENTER, scrollPane);

		imagePanel = new ImagePanel();
		imagePanel.setPreferredSize(new Dimension(300, 200));

		JLabel rollLabel = new JLabel("Roll over for detail", JLabel.CENTER);
		rollLabel.setBackground(MainDisplay.MIVITEC_BACKGROUND);
		rollLabel.setForeground(Color.white);

		JPanel imagePanelWrapper = new JPanel(new BorderLayout());
		imagePanelWrapper.setBackground(MainDisplay.MIVITEC_BACKGROUND);
		imagePanelWrapper.add(BorderLayout.NORTH, imagePanel);
		imagePanelWrapper.add(BorderLayout.CENTER, rollLabel);

		notesPanel = new JPanel(new BorderLayout());
		notesPanel.setBackground(MainDisplay.MIVITEC_BACKGROUND);

		JPanel extraPanel = new JPanel(new BorderLayout(20, 20));
		extraPanel.setBackground(MainDisplay.MIVITEC_BACKGROUND);
		extraPanel.add(BorderLayout.NORTH, imagePanelWrapper);
		extraPanel.add(BorderLayout.CENTER, notesPanel);

		add(BorderLayout.EAST, extraPanel);

		// cycle to the next image every 10 seconds
		timer = new Timer(10000, this);
		// A Swing Timer fires on the event dispatch thread, so actionPerformed can change
		// components directly.
		timer.start();

		// Fills the notes for image 0 before the first tick.
		updateDisplay();
	}

	protected JEditorPane createHTMLComponent(String html) {
		JEditorPane htmlComponent = new JEditorPane("text/html", html);
		htmlComponent.setBackground(MainDisplay.MIVITEC_BACKGROUND);
		htmlComponent.setForeground(Color.white);
		htmlComponent.setFont(new Font("Dialog", Font.PLAIN, 16));
		htmlComponent.setEditable(false);

		// hack! we explicitly specify the font here
		Font font = UIManager.getFont("Label.font");
		// The HTML view takes its body font from the stylesheet rather than from setFont, so the
		// label font family is applied through a CSS rule.
		String bodyRule = "body { font-family: " + font.getFamily() + "; "
				+ "font-size: 16pt; }";

		((HTMLDocument) htmlComponent.getDocument()).getStyleSheet().addRule(
				bodyRule);

		return htmlComponent;
	}

	protected JTextArea createPlainTextComponent(String text) {
		JTextArea textComponent = new JTextArea(text);
		textComponent.setBackground(MainDisplay.MIVITEC_BACKGROUND);
		textComponent.setForeground(Color.white);
		textComponent.setFont(new Font("Dialog", Font.PLAIN, 16));
		textComponent.setEditable(false);
		textComponent.setLineWrap(true);
		textComponent.setWrapStyleWord(true);
		return textComponent;
	}

	protected JEditorPane createDescriptionComponent(String html) {
		return createHTMLComponent(html);
	}

	protected void updateDisplay() {
		// Clearing first means a slot with a null note shows an empty panel instead of the
		// previous note.
		notesPanel.removeAll();

		if (imageNotes != null && imageNotes[counter] != null) {
			JScrollPane scrollPane = new JScrollPane(
					createPlainTextComponent(imageNotes[counter]));
			scrollPane.setBorder(null);
			notesPanel.add(BorderLayout.CENTER, scrollPane);
		}

		// After removeAll and add, revalidate is needed to lay the new children out again.
		notesPanel.revalidate();
		notesPanel.repaint();
		imagePanel.revalidate();
		imagePanel.repaint();
	}

	public class ImagePanel extends JPanel implements MouseListener {

		public ImagePanel() {
			addMouseListener(this);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Dimension size = getSize();
			BufferedImage image = images[counter];

			// For example, a 400x150 image in a 300x200 panel is too wide, so it is stretched to
			// 300x200. A 100x80 image is drawn unscaled at (100,60).
			if (image.getWidth() > size.width
					|| image.getHeight() > size.height) {
				// scale the image to fit the panel
				g
						.drawImage(image, 0, 0, size.width, size.height, null);
			} else {
				g.drawImage(image, (size.width - image.getWidth()) / 2,
						(size.height - image.getHeight()) / 2, null);
			}
		}

		public void mouseEntered(MouseEvent e) {
			// Repainting the outer display, not just this panel, switches paint to the full-size
			// image.
			globalShowImage = true;
			DemoDisplay.this.repaint();
		}

		public void mouseExited(MouseEvent e) {
			globalShowImage = false;
			DemoDisplay.this.repaint();
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}
	}

	public void actionPerformed(ActionEvent ae) {
		// The disposal check comes first, so the timer stops even while the mouse is hovering.
		if (owner.isDisposed()) {
			timer.stop();
			return;
		}

		// While the image is enlarged, the counter stays frozen so the shown picture does not
		// change.
		if (globalShowImage) {
			return;
		}

		// With three images the counter goes 0, 1, 2, 0.
		counter++;
		if (counter >= images.length)
			counter = 0;

		updateDisplay();
	}

	@Override
	public boolean dragMovesWindow(JComponent component) {
		// Drags that start on a scrollbar scroll the view instead of moving the window.
		return !(component instanceof JScrollBar);
	}

	@Override
	public void paint(Graphics g) {
		if (globalShowImage) {
			Dimension size = getSize();
			BufferedImage image = images[counter];

			g.setColor(MainDisplay.MIVITEC_BACKGROUND);
			g.fillRect(0, 0, size.width, size.height);

			// either stretch the image over the display or center it
			if (upscaleImage) {
				g.drawImage(image, 0, 0, size.width, size.height, null);
			} else {
				// For example, a 200x100 image on a 500x400 display is drawn at (150,150) at its
				// own size. An 800x600 image starts at (0,0) and is scaled down to 500x400.
				g.drawImage(image, Math.max(0, (size.width - image.getWidth()) / 2),
						Math.max(0, (size.height - image.getHeight()) / 2),
						Math.min(size.width, image.getWidth()),
						Math.min(size.height, image.getHeight()), null);
			}
		} else {
			// When not hovering, the title, description and side column paint normally.
			super.paint(g);
		}
	}
}
