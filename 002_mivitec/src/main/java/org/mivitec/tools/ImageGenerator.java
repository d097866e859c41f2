/*
 * Builds images from a small text spec and shows them in a Swing window. Each spec line
 * "name=expression" is parsed into numbers, booleans, colours, strings or nested call arrays. Call
 * names are resolved through a static table of this class's public static BufferedImage methods,
 * keyed by name plus argument count. generateImages evaluates the definitions, writing each built
 * image back into the shared definition map so later references reuse it, and returns only the
 * image-valued names. ImageFrame lets the user edit the spec, recompute with F8 or the menu, and
 * drag the resulting images around a panel.
 */
package org.mivitec.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.mivitec.util.GUIUtils;

public class ImageGenerator {

	/**
	 * Keys are the method name followed by its parameter count, e.g. "blend3" or "padToSize4". The
	 * table is filled once in the static block and read by callImageFunction. Two overloads with
	 * the same name and count would share a key, and the later put replaces the earlier.
	 */
	private static HashMap imageMethods = new HashMap();

	static {

		// Runs when the class is first loaded, before any ImageFrame is built.
		GUIUtils.setNimbusUI();

		try {

			Method[] m = ImageGenerator.class.getDeclaredMethods();

			for (int i = 0; i < m.length; i++) {

				Method method = m[i];

				// Only public static methods returning BufferedImage are callable from a spec, so
				// private helpers such as the three-argument copy and getAverageColour, and main,
				// are left out.
				if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && method.getReturnType() == BufferedImage.class) {

					Class[] params = method.getParameterTypes();

					String id = method.getName() + params.length;

					imageMethods.put(id, method);
				}
			}

		} catch (Exception e) {

			// A failure here leaves the table partly filled, and each lookup of an absent key
			// later ends as an "Unknown function" error.
			System.out.println("Warning: failed to map image manipulation methods!");

			e.printStackTrace();
		}
	}

	/**
	 * Window with the drawn images on top and, below, the editable spec on the left and a
	 * read-only status or error trace on the right.
	 */
	public static class ImageFrame extends JFrame implements ActionListener {

		private JTextArea inputText;
		private JTextArea resultText;

		private ImagePanel imageResults;

		private JMenuItem bgBlack;
		private JMenuItem bgWhite;
		private JMenuItem compute;

		public ImageFrame(String input) {
			super("Automatic Image Generator");

			setDefaultCloseOperation(EXIT_ON_CLOSE);
			setBounds(GUIUtils.getMaximumBounds());

			try {
				// An absent or unreadable icon resource throws inside the try and leaves the
				// default window icon.
				setIconImage(ImageIO.read(getClass().getClassLoader().getResourceAsStream("resources/nereusv.png")));
			} catch (Exception e) {
			}

			inputText = new JTextArea(input);
			resultText = new JTextArea("Ready");
			resultText.setEditable(false);

			imageResults = new ImagePanel();

			JSplitPane text = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(inputText), new JScrollPane(resultText));

			// getBounds already holds the size set above, so the text panes split at half the
			// width and the image area takes four fifths of the height.
			text.setDividerLocation(getBounds().width / 2);

			JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(imageResults), text);

			main.setDividerLocation(getBounds().height * 4 / 5);

			getContentPane().add("Center", main);

			JMenu actions = new JMenu("Actions");

			compute = actions.add("Compute Images");
			compute.addActionListener(this);
			compute.setAccelerator(KeyStroke.getKeyStroke("F8"));

			actions.addSeparator();

			bgBlack = actions.add("Black Background");
			bgBlack.addActionListener(this);

			bgWhite = actions.add("White Background");
			bgWhite.addActionListener(this);

			JMenuBar bar = new JMenuBar();
			bar.add(actions);
			setJMenuBar(bar);

			validate();

			setVisible(true);

			// A KeyEventDispatcher sees key events before the focused component, so F8 recomputes
			// even while the text area has focus.
			FunctionKeys fk = new FunctionKeys();

			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(fk);

			// Runs actionPerformed with compute as the source, so images for the initial spec
			// appear without any user action.
			compute.doClick();
		}

		class FunctionKeys implements KeyEventDispatcher {

			/**
			 * Returning true consumes the F8 press, so no later handler, including the menu
			 * accelerator, acts on it as well. All other keys pass through.
			 */
			public boolean dispatchKeyEvent(KeyEvent e) {

				if (e.getID() == KeyEvent.KEY_PRESSED) {

					if (e.getKeyCode() == KeyEvent.VK_F8) {

						compute.doClick();

						return true;
					}

				}
				return false;
			}
		}

		public void actionPerformed(ActionEvent e) {

			if (e.getSource() == bgBlack)
				imageResults.setColours(Color.black, Color.yellow);

			else if (e.getSource() == bgWhite)
				imageResults.setColours(Color.white, Color.black);

			else if (e.getSource() == compute) {
				try {
					// On any exception the panel keeps the images from the last success and the
					// right pane shows the trace instead of "OK".
					Map result = generateImages(inputText.getText());

					imageResults.setImages(result);

					resultText.setText("OK");

				} catch (Exception ex) {

					resultText.setText(GUIUtils.getErrorTrace(ex));
				}
			}
		}

		/**
		 * imgs doubles as z-order: index 0 is painted last, so it is on top, and it is hit-tested
		 * first. positions and nameIndex are keyed by image object with identity equality, and
		 * every image in imgs needs an entry in both, which setImages provides.
		 */
		class ImagePanel extends JPanel {

			/**
			 * Margin in pixels between an image and its outline box; each box is the image size
			 * plus twice this.
			 */
			int padding = 20;
			Color bgColour;
			Color outlineColour;
			BufferedImage[] imgs;
			Map nameIndex;

			Map positions;

			ImagePanel() {

				nameIndex = new HashMap();

				positions = new HashMap();

				imgs = new BufferedImage[0];

				bgColour = Color.white;

				outlineColour = Color.black;

				MouseHandler mh = new MouseHandler();

				addMouseListener(mh);

				addMouseMotionListener(mh);
			}

			class MouseHandler extends MouseAdapter implements MouseMotionListener {

				/**
				 * Press point and the box position at press time; start being null means no drag
				 * is in progress.
				 */
				Point start;
				Point imgPos;
				BufferedImage selected;

				public void mousePressed(MouseEvent me) {

					imgPos = null;
					start = null;

					Point p = me.getPoint();

					Rectangle bound = new Rectangle();

					// Scanning from index 0 picks the topmost box under the pointer.
					for (int i = 0; i < imgs.length; i++) {

						int w = imgs[i].getWidth() + 2 * padding;
						int h = imgs[i].getHeight() + 2 * padding;

						Point ptxy = (Point) positions.get(imgs[i]);

						bound.x = ptxy.x;
						bound.y = ptxy.y;
						bound.width = w;
						bound.height = h;

						if (bound.contains(p)) {

							imgPos = ptxy;

							start = p;

							selected = imgs[i];

							// Moves the hit image to the front by shifting imgs[0..i-1] one place
							// right; arraycopy handles the overlapping ranges. Example: [A, B, C]
							// with C clicked (i = 2) becomes [A, A, B], then [C, A, B].
							System.arraycopy(imgs, 0, imgs, 1, i);

							imgs[0] = selected;

							repaint();

							return;
						}
					}
				}

				public void mouseReleased(MouseEvent me) {

					imgPos = null;

					start = null;

					repaint();
				}

				public void mouseMoved(MouseEvent me) {
				}

				public void mouseDragged(MouseEvent me) {

					if (start == null)
						return;

					Point p = me.getPoint();

					int dx = p.x - start.x;
					int dy = p.y - start.y;

					// The offset is measured from the press point and applied to the position at
					// press, not summed per event, and clamping at 0 keeps boxes off the left and
					// top edges. Example: box at (20,20), press at (50,50), drag to (10,60) gives
					// (0,30).
					int x = Math.max(0, imgPos.x + dx);
					int y = Math.max(0, imgPos.y + dy);

					positions.put(selected, new Point(x, y));

					repaint();
				}
			}

			/**
			 * Image order follows the map's values; with the TreeMap from generateImages that is
			 * name order. Earlier positions are discarded, so each recompute resets any dragging.
			 */
			void setImages(Map p) {

				imgs = new BufferedImage[p.size()];

				p.values().toArray(imgs);

				positions.clear();

				nameIndex.clear();

				Set keys = p.keySet();

				for (String k : (Set<String>) keys) {

					BufferedImage img = (BufferedImage) p.get(k);

					nameIndex.put(img, k);
				}

				int width = 10 * padding;
				int x = padding;
				int y = padding;
				int maxy = 0;

				// x advances by image width + 3*padding, one padding more than the box, leaving a
				// gap. Once x passes 1500 the next image starts a row below the tallest box so
				// far. Example with padding 20 and 400-pixel images: x goes 20, 480, 940, 1400,
				// then 1860 wraps, so four per row.
				for (int i = 0; i < imgs.length; i++) {

					positions.put(imgs[i], new Point(x, y));

					x += imgs[i].getWidth() + 3 * padding;

					maxy = Math.max(maxy, imgs[i].getHeight() + 2 * padding);

					width = Math.max(width, x);

					if (x > 1500) {

						y += maxy + padding;

						x = padding;

						maxy = 0;
					}
				}

				// paintComponent grows this preferred size further whenever drawn boxes reach
				// beyond the panel.
				setPreferredSize(new Dimension(width, y));

				revalidate();

				repaint();
			}

			void setColours(Color bg, Color out) {

				bgColour = bg;
				outlineColour = out;

				repaint();
			}

			protected void paintComponent(Graphics g) {

				Dimension dm = getSize();

				g.setColor(bgColour);

				g.fillRect(0, 0, dm.width, dm.height);

				Rectangle bound = new Rectangle();

				g.setColor(outlineColour);

				// Painting from the last index to the first leaves index 0 on top, matching the
				// hit-test order.
				for (int i = imgs.length - 1; i >= 0; i--) {

					Point p = (Point) positions.get(imgs[i]);

					Point p2 = new Point(p.x + imgs[i].getWidth() + 2 * padding, p.y + imgs[i].getHeight() + 2 * padding);

					// bound starts as an empty rectangle at the origin, so adding each box's
					// corners makes it span from (0,0) to the farthest corner.
					bound.add(p);
					bound.add(p2);

					g.drawRect(p.x, p.y, p2.x - p.x, p2.y - p.y);

					// The name's baseline sits 15 pixels below the box top, inside the top
					// padding.
					g.drawString((String) nameIndex.get(imgs[i]), p.x + padding, p.y + 15);

					g.drawImage(imgs[i], p.x + padding, p.y + padding, null);
				}

				Rectangle all = new Rectangle(0, 0, dm.width, dm.height);

				// revalidate lets the enclosing scroll pane take up the larger preferred size, so
				// boxes dragged outward stay reachable.
				if (!all.contains(bound)) {

					setPreferredSize(new Dimension(bound.width, bound.height));

					revalidate();
				}
			}
		}
	}

	/**
	 * Any read failure becomes an IllegalStateException naming the path, which callImageFunction
	 * wraps again with the function name.
	 */
	public static BufferedImage load(String path) {

		try {
			return ImageIO.read(new File(path));

		} catch (Exception e) {

			throw new IllegalStateException("Cannot load image file '" + path + "'");
		}
	}

	/**
	 * The format name is the text after the last dot, upper-cased: "out/logo.png" gives "PNG". The
	 * input is returned unchanged so a spec can save an image and still use it as a value.
	 */
	public static BufferedImage save(BufferedImage in, String path) {

		try {
			// false when no writer takes this image in that format, e.g. an alpha image as JPEG
			if (!ImageIO.write(in, path.substring(path.lastIndexOf(".") + 1).toUpperCase(), new File(path)))
				throw new IllegalStateException();

			return in;

		} catch (Exception e) {

			throw new IllegalStateException("Cannot save image file '" + path + "'");
		}
	}

	/**
	 * Every pixel gets the colour's full ARGB value, alpha included.
	 */
	public static BufferedImage plain(int width, int height, Color colour) {

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		int rgb = colour.getRGB();

		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				img.setRGB(x, y, rgb);

		return img;
	}

	/**
	 * left is x / width, 0 at the left edge and just under 1 at the right. colour1 gets weight
	 * left, so each row runs from colour2 on the left toward colour1 on the right. skew raises
	 * left to that power: skew 2 at the middle column gives 0.25, keeping colour2 longer.
	 */
	public static BufferedImage gradient(int width, int height, Color colour1, Color colour2, double skew) {

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		for (int x = 0; x < img.getWidth(); x++) {

			for (int y = 0; y < img.getHeight(); y++) {

				double left = (1d * x) / img.getWidth();

				if (skew != 1d)
					left = Math.pow(left, skew);

				int r1 = colour1.getRed();
				int r2 = colour2.getRed();
				int r = (int) (r1 * left + (1 - left) * r2);

				int b1 = colour1.getBlue();
				int b2 = colour2.getBlue();
				int b = (int) (b1 * left + (1 - left) * b2);

				int g1 = colour1.getGreen();
				int g2 = colour2.getGreen();
				int g = (int) (g1 * left + (1 - left) * g2);

				int a1 = colour1.getAlpha();
				int a2 = colour2.getAlpha();
				int a = (int) (a1 * left + (1 - left) * a2);

				img.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
			}
		}
		return img;
	}

	public static BufferedImage waves(int width, int height, Color colour1, Color colour2, int wavelength, int angle) {

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		// Adding 90 degrees makes angle 0 vary along y: cos(theta) is effectively 0 and sin(theta)
		// is 1, so phase = y / wavelength.
		double theta = (angle / 360d * Math.PI * 2) + Math.PI / 2d;

		for (int x = 0; x < img.getWidth(); x++) {

			for (int y = 0; y < img.getHeight(); y++) {

				double phase = (Math.cos(theta) * x + Math.sin(theta) * y) / wavelength;

				// left follows a cosine between 1 and 0 with a period of wavelength pixels.
				// Example wavelength 50, angle 0: y = 0 is colour1, y = 25 colour2, y = 50 colour1
				// again.
				double left = 0.5 * Math.cos(2 * Math.PI * phase) + 0.5;

				int r1 = colour1.getRed();
				int r2 = colour2.getRed();
				int r = (int) (r1 * left + (1 - left) * r2);

				int b1 = colour1.getBlue();
				int b2 = colour2.getBlue();
				int b = (int) (b1 * left + (1 - left) * b2);

				int g1 = colour1.getGreen();
				int g2 = colour2.getGreen();
				int g = (int) (g1 * left + (1 - left) * g2);

				int a1 = colour1.getAlpha();
				int a2 = colour2.getAlpha();
				int a = (int) (a1 * left + (1 - left) * a2);

				img.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
			}
		}
		return img;
	}

	/**
	 * The output has img1's size and img2 is read at the same coordinates, so img2 must be at
	 * least that large or getRGB throws. percent is img1's weight: 30 gives 0.3*img1 + 0.7*img2
	 * per channel, truncated, so red 200 and 100 give 130.
	 */
	public static BufferedImage blend(BufferedImage img1, BufferedImage img2, int percent) {

		int width = img1.getWidth();
		int height = img1.getHeight();

		double c1 = percent / 100d;
		double c2 = 1 - c1;

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		for (int x = 0; x < img.getWidth(); x++) {

			for (int y = 0; y < img.getHeight(); y++) {

				int rgb1 = img1.getRGB(x, y);
				int rgb2 = img2.getRGB(x, y);

				int a1 = 0xFF & (rgb1 >> 24);
				int r1 = 0xFF & (rgb1 >> 16);
				int g1 = 0xFF & (rgb1 >> 8);
				int b1 = 0xFF & rgb1;

				int a2 = 0xFF & (rgb2 >> 24);
				int r2 = 0xFF & (rgb2 >> 16);
				int g2 = 0xFF & (rgb2 >> 8);
				int b2 = 0xFF & rgb2;

				int a = (int) (c1 * a1 + c2 * a2);
				int r = (int) (c1 * r1 + c2 * r2);
				int g = (int) (c1 * g1 + c2 * g2);
				int b = (int) (c1 * b1 + c2 * b2);

				img.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
			}
		}
		return img;
	}

	public static BufferedImage copy(BufferedImage in) {

		return copy(in, in.getWidth(), in.getHeight());
	}

	/**
	 * Drawing onto a fresh ARGB image converts any source type to ARGB and gives a separate pixel
	 * buffer, so callers can setRGB on the result without touching the input.
	 */
	private static BufferedImage copy(BufferedImage in, int width, int height) {

		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		bg.drawImage(in, 0, 0, null);

		bg.dispose();

		return img;
	}

	/**
	 * Each output pixel is the truncated mean of the (2*radius+1)^2 block centred on it. Samples
	 * outside the image make getRGB throw and the catch drops them, so a corner with radius 1
	 * averages 4 of 9 samples. The centre pixel always counts for radius 0 or more; a negative
	 * radius leaves num at 0 and the division throws ArithmeticException.
	 */
	public static BufferedImage blur(BufferedImage in, int radius) {

		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);

		for (int x = 0; x < img.getWidth(); x++) {

			for (int y = 0; y < img.getHeight(); y++) {

				int alpha = 0;
				int red = 0;
				int green = 0;
				int blue = 0;
				int num = 0;

				for (int dx = -radius; dx <= radius; dx++) {

					for (int dy = -radius; dy <= radius; dy++) {

						try {

							int rgb = in.getRGB(x + dx, y + dy);

							int a = 0xFF & (rgb >> 24);
							int r = 0xFF & (rgb >> 16);
							int g = 0xFF & (rgb >> 8);
							int b = 0xFF & rgb;

							alpha += a;
							red += r;
							green += g;
							blue += b;
							num++;

						} catch (Exception e) {
						}
					}
				}

				alpha /= num;
				red /= num;
				green /= num;
				blue /= num;

				img.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
			}
		}
		return img;
	}

	public static BufferedImage crop(BufferedImage in, int left, int top, int width, int height) {

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		// Drawing at (-left, -top) puts source pixel (left, top) at output (0,0); parts of the
		// window outside the source stay transparent.
		bg.drawImage(in, -left, -top, null);

		bg.dispose();

		return img;
	}

	public static BufferedImage scaleByFactor(BufferedImage in, double factor) {

		// Sizes truncate: factor 0.5 on a 401x301 image gives 200x150. A resulting width or height
		// of 0 makes the BufferedImage constructor throw.
		int w = (int) (in.getWidth() * factor);
		int h = (int) (in.getHeight() * factor);

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		// Quality rendering with bilinear interpolation smooths the resampled pixels; the scaling
		// and flipping methods below set the same hints.
		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		bg.drawImage(in, 0, 0, w, h, null);

		bg.dispose();

		return img;
	}

	public static BufferedImage scaleToWidth(BufferedImage in, int width) {

		// Height keeps the aspect ratio and truncates: 400x300 scaled to width 200 gives height
		// 150.
		int height = (int) (width * 1d * in.getHeight() / in.getWidth());

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		bg.drawImage(in, 0, 0, width, height, null);

		bg.dispose();

		return img;
	}

	/**
	 * Keeps the source's left and right halves at the two ends and stretches the middle. Example:
	 * a 100-pixel source to width 300 gives half1 = 50; source columns 0..49 go to 0..49 and
	 * 50..99 to 250..299.
	 */
	public static BufferedImage spliceAndStretch(BufferedImage in, int width) {

		BufferedImage img = new BufferedImage(width, in.getHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int height = in.getHeight();
		int half1 = Math.min(width / 2, in.getWidth() / 2);

		bg.drawImage(in, 0, 0, half1, height, 0, 0, half1, height, null);
		bg.drawImage(in, width - half1, 0, width, height, half1, 0, in.getWidth(), height, null);

		bg.dispose();

		// fill the middle by repeating a single source column
		int x0 = Math.max(0, half1 - 2);
		for (int x = x0; x <= width - x0; x++) {
			for (int y = 0; y < height; y++)
				img.setRGB(x, y, in.getRGB(x0, y));
		}

		return img;
	}
	
	/**
	 * Uses a fully transparent background and centres the image.
	 */
	public static BufferedImage padToSize(BufferedImage in, int width, int height) {
		
		return padToSize(in, width, height, true);
	}

	public static BufferedImage padToSize(BufferedImage in, int width, int height, boolean centre) {

		return padToSize(in, width, height, new Color(0, 0, 0, 0), centre);
	}

	public static BufferedImage padToSize(BufferedImage in, int width, int height, Color background, boolean centre) {

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		int rgb = background.getRGB();

		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				img.setRGB(x, y, rgb);
		
		// scale never exceeds 1, so the image only shrinks to fit. Example: 800x600 into 400x400
		// gives min(1, 0.667, 0.5) = 0.5, drawn at 400x300; centred, it sits at y = 50 with
		// background above and below.
		double scale = Math.min(Math.min(1d, 1d * height / in.getHeight()), 1d * width / in.getWidth());
		
		int w = (int) (in.getWidth() * scale);	
		int h = (int) (in.getHeight() * scale);
		
		Graphics2D bg = img.createGraphics();

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		if (centre)
			bg.drawImage(in, (img.getWidth() - w) / 2, (img.getHeight() - h) / 2, w, h, null);
		else
			bg.drawImage(in, 0, 0, w, h, null);

		bg.dispose();

		return img;
	}

	public static BufferedImage scaleToHeight(BufferedImage in, int height) {

		// Width keeps the aspect ratio: 400x300 scaled to height 150 gives width 200.
		int width = (int) (height * 1d * in.getWidth() / in.getHeight());

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		bg.drawImage(in, 0, 0, width, height, null);

		bg.dispose();

		return img;
	}

	/**
	 * Stretches to exactly width by height; the aspect ratio is not kept.
	 */
	public static BufferedImage scale(BufferedImage in, int width, int height) {

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		bg.drawImage(in, 0, 0, width, height, null);

		bg.dispose();

		return img;
	}

	public static BufferedImage flipHorizontal(BufferedImage in) {

		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		// Graphics2D applies these to later drawing in reverse call order, so user x maps to -(x -
		// width) = width - x and column 0 lands at the right edge. Swapping the two calls would
		// place the image outside the canvas.
		bg.scale(-1d, 1d);
		bg.translate(-img.getWidth(), 0);

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		bg.drawImage(in, 0, 0, null);

		bg.dispose();

		return img;
	}

	public static BufferedImage flipVertical(BufferedImage in) {

		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		// Same scheme on the y axis: user y maps to height - y.
		bg.scale(1d, -1d);
		bg.translate(0, -img.getHeight());

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		bg.drawImage(in, 0, 0, null);

		bg.dispose();

		return img;
	}

	public static BufferedImage rotate(BufferedImage in, int angle) {

		// Graphics2D's positive rotation turns clockwise on screen, where y points down, so
		// negating makes a positive angle turn the image counterclockwise.
		double theta = -Math.PI / 180d * angle;

		int w = in.getWidth();
		int h = in.getHeight();

		// The canvas is the bounding box of the rotated rectangle, rounded: 400x300 at 30 degrees
		// gives 0.866*400 + 0.5*300 + 0.5, truncated to 496, and 0.5*400 + 0.866*300 + 0.5,
		// truncated to 460.
		int w1 = (int) (w * Math.abs(Math.cos(theta)) + h * Math.abs(Math.sin(theta)) + 0.5);
		int h1 = (int) (w * Math.abs(Math.sin(theta)) + h * Math.abs(Math.cos(theta)) + 0.5);

		BufferedImage img = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		// These three steps put the source centre on the canvas centre and rotate about it; canvas
		// corners outside the rotated image stay transparent.
		bg.translate(w1 / 2, h1 / 2);
		bg.rotate(theta);
		bg.translate(-w / 2, -h / 2);

		bg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		bg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		bg.drawImage(in, 0, 0, null);

		bg.dispose();

		return img;
	}

	/**
	 * im2 is placed right of im1; the shorter image leaves a transparent strip below it.
	 */
	public static BufferedImage join(BufferedImage im1, BufferedImage im2) {

		int width = im1.getWidth() + im2.getWidth();
		int height = Math.max(im1.getHeight(), im2.getHeight());

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		bg.drawImage(im1, 0, 0, null);
		bg.drawImage(im2, im1.getWidth(), 0, null);

		bg.dispose();

		return img;
	}

	/**
	 * im2 is placed below im1; the narrower image leaves a transparent strip to its right.
	 */
	public static BufferedImage stack(BufferedImage im1, BufferedImage im2) {

		int width = Math.max(im1.getWidth(), im2.getWidth());

		int height = im1.getHeight() + im2.getHeight();

		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D bg = img.createGraphics();

		bg.drawImage(im1, 0, 0, null);
		bg.drawImage(im2, 0, im1.getHeight(), null);

		bg.dispose();

		return img;
	}

	/**
	 * Centres are aligned and the result keeps big's size; a small image larger than big gets
	 * negative offsets and is clipped.
	 */
	public static BufferedImage overlayCentre(BufferedImage small, BufferedImage big) {

		BufferedImage img = copy(big);

		Graphics2D bg = img.createGraphics();

		bg.drawImage(small, (big.getWidth() - small.getWidth()) / 2, (big.getHeight() - small.getHeight()) / 2, null);

		bg.dispose();

		return img;
	}
	
	/**
	 * overlay's top-left goes to (x0, y0) on a copy of base; parts falling outside base are
	 * clipped.
	 */
	public static BufferedImage overlay(BufferedImage overlay, BufferedImage base, int x0, int y0) {
		
		BufferedImage img = copy(base);

		Graphics2D bg = img.createGraphics();
		
		bg.drawImage(overlay, x0, y0, null);
		
		bg.dispose();
		
		return img;
	}

	/**
	 * Works on the upper-left radius x radius square and writes the same alpha to the mirrored
	 * pixel in each other corner. Pixels whose centre lies inside the circle around (radius,
	 * radius) are kept. Outside, alpha drops from 255 to 0 across the first pixel past the arc and
	 * replaces the pixel's own alpha. Example radius 10: pixel (0,0) is 13.4 from the centre and
	 * gets alpha 0; a pixel 10.5 away gets 127.
	 */
	public static BufferedImage roundCorners(BufferedImage in, int radius) {

		int width = in.getWidth();
		int height = in.getHeight();

		BufferedImage img = copy(in, width, height);

		// upper left quadrant, mirrored into the other corners
		double c = (radius + 1) * (radius + 1);
		for (int x = 0; x < radius; x++) {
			for (int y = 0; y < radius; y++) {
				double d = (x + 0.5 - radius) * (x + 0.5 - radius) + (y + 0.5 - radius) * (y + 0.5 - radius);
				if (d < radius * radius)
					continue;

				int t = (int) (255 * (1 - Math.min(1, Math.sqrt(d) - radius)));
				int a = t << 24;
				img.setRGB(x, y, a | (0xFFFFFF & img.getRGB(x, y)));
				img.setRGB(width - x - 1, y, a | (0xFFFFFF & img.getRGB(width - x - 1, y)));
				img.setRGB(width - x - 1, height - y - 1, a | (0xFFFFFF & img.getRGB(width - x - 1, height - y - 1)));
				img.setRGB(x, height - y - 1, a | (0xFFFFFF & img.getRGB(x, height - y - 1)));
			}
		}
		return img;
	}

	/**
	 * Every pixel whose ARGB equals pixel (0,0) becomes fully transparent wherever it lies, not
	 * only where connected to the border; others are copied unchanged.
	 */
	public static BufferedImage makeEdgesTransparent(BufferedImage in) {

		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);

		int rgb0 = in.getRGB(0, 0);

		for (int x = 0; x < in.getWidth(); x++)
			for (int y = 0; y < in.getHeight(); y++) {
				int rgb = in.getRGB(x, y);
				if (rgb == rgb0)
					img.setRGB(x, y, 0);
				else
					img.setRGB(x, y, rgb);
			}

		return img;
	}

	/**
	 * Drawing onto an opaque RGB image composites translucent pixels over its initial black, so
	 * transparent areas come out black.
	 */
	public static BufferedImage noAlpha(BufferedImage in) {

		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);

		Graphics2D bg = img.createGraphics();

		bg.drawImage(in, 0, 0, null);

		bg.dispose();

		return img;
	}

	private static Color getAverageColour(BufferedImage in) {

		double sumRed = 0;
		double sumGreen = 0;
		double sumBlue = 0;
		int num = 0;

		for (int x = 0; x < in.getWidth(); x++) {

			for (int y = 0; y < in.getHeight(); y++) {

				int rgb = in.getRGB(x, y);

				// rgb >> 24 is a signed shift that is 0 only for alpha 0, so only fully
				// transparent pixels are skipped; alpha above 127 gives a negative, non-zero
				// value.
				if ((rgb >> 24) == 0)
					continue;

				num++;

				int red = 0xFF & (rgb >> 16);
				int green = 0xFF & (rgb >> 8);
				int blue = 0xFF & rgb;

				sumRed += red;
				sumGreen += green;
				sumBlue += blue;
			}
		}

		// An image with no visible pixels gives opaque black; otherwise each channel is the
		// truncated mean, fully opaque.
		if (num == 0)
			return new Color(0);
		else
			return new Color(0xFF000000 | (((int) (sumRed / num)) << 16) | (((int) (sumGreen / num)) << 8) | ((int) (sumBlue / num)));
	}

	public static BufferedImage shiftAverageColour(BufferedImage im, Color to, int thresh) {

		return shiftColour(im, getAverageColour(im), to, thresh);
	}

	public static BufferedImage shiftColour(BufferedImage in, int x0, int y0, Color to, int thresh) {

		// Color(int) ignores the alpha bits, so only the RGB of pixel (x0, y0) is the reference
		// colour.
		return shiftColour(in, new Color(in.getRGB(x0, y0)), to, thresh);
	}

	/**
	 * Pixels within Euclidean RGB distance thresh of from keep their offset from from, now taken
	 * around to, each channel clamped to 0..255; others keep their colour. Example: from
	 * (100,100,100), to (200,50,50), thresh 20: pixel (110,90,100) is 14.1 away and becomes
	 * (210,40,50).
	 */
	public static BufferedImage shiftColour(BufferedImage in, Color from, Color to, int thresh) {

		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);

		int fromRGB = 0xFFFFFF & from.getRGB();
		int fromRed = 0xFF & (fromRGB >> 16);
		int fromGreen = 0xFF & (fromRGB >> 8);
		int fromBlue = 0xFF & fromRGB;

		int toRGB = 0xFFFFFF & to.getRGB();
		int toRed = 0xFF & (toRGB >> 16);
		int toGreen = 0xFF & (toRGB >> 8);
		int toBlue = 0xFF & toRGB;

		for (int x = 0; x < in.getWidth(); x++) {

			for (int y = 0; y < in.getHeight(); y++) {

				int rgb = in.getRGB(x, y);

				// The signed shift may give a negative alpha, but shifting it back left by 24
				// restores the same top byte. Fully transparent pixels are skipped and stay 0 in
				// the new image.
				int alpha = rgb >> 24;

				if (alpha == 0)
					continue;

				int red = 0xFF & (rgb >> 16);
				int green = 0xFF & (rgb >> 8);
				int blue = 0xFF & rgb;

				int dRed = red - fromRed;
				int dGreen = green - fromGreen;
				int dBlue = blue - fromBlue;

				double dst = Math.sqrt(dRed * dRed + dBlue * dBlue + dGreen * dGreen);

				int newRed,newGreen,newBlue;
				
				if (dst < thresh) {
					newRed = Math.min(255, Math.max(0, toRed + dRed));
					newGreen = Math.min(255, Math.max(0, toGreen + dGreen));
					newBlue = Math.min(255, Math.max(0, toBlue + dBlue));
				} else {
					newRed = red;
					newGreen = green;
					newBlue = blue;
				}

				img.setRGB(x, y, alpha << 24 | newRed << 16 | newGreen << 8 | newBlue);
			}
		}
		return img;
	}
	
	/**
	 * Matches RGB exactly and keeps each pixel's own alpha, so a translucent pixel of the matching
	 * colour keeps its translucency.
	 */
	public static BufferedImage replaceColour(BufferedImage in, Color from, Color to) {
		
		BufferedImage img = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		int c0 = 0xFFFFFF & from.getRGB();
		int c1 = 0xFFFFFF & to.getRGB();
		
		for (int x = 0; x < in.getWidth(); x++) {
			for (int y = 0; y < in.getHeight(); y++) {
				
				int rgb = in.getRGB(x, y);
								
				if ((rgb & 0xFFFFFF) == c0)
					img.setRGB(x, y, (rgb & 0xFF000000) | c1);
				else
					img.setRGB(x, y, rgb);
			}
		}
		return img;
	}

	/**
	 * dst is how far a pixel lies inside the edge. Below fill: outline colour, or the pixel's own
	 * RGB if matchColour, with alpha rising from 0. Up to fill + gap: solid outline. Up to fill +
	 * gap + grad: blend from outline to pixel. Beyond: unchanged. Example fill 2, gap 3, grad 2:
	 * dst 1 gives alpha 127, dst 4 the outline, dst 6 half of each. A zero grad leaves its band
	 * empty, so no division by zero occurs.
	 */
	private static int getBorderColor(double dst, int rgb, int outline, int fill, int gap, int grad, boolean matchColour) {

		if (dst < fill) {

			int a2 = (int) (255d * dst / fill);

			if (matchColour)
				return (a2 << 24) | (0xFFFFFF & rgb);
			else
				return (a2 << 24) | (0xFFFFFF & outline);

		} else if (dst < fill + gap) {

			return outline;

		} else if (dst < fill + gap + grad) {

			int a1 = (0xFF) & (outline >> 24);
			int r1 = (0xFF) & (outline >> 16);
			int g1 = (0xFF) & (outline >> 8);
			int b1 = (0xFF) & (outline);

			int a2 = (0xFF) & (rgb >> 24);
			int r2 = (0xFF) & (rgb >> 16);
			int g2 = (0xFF) & (rgb >> 8);
			int b2 = (0xFF) & (rgb);

			double p = 1d - (dst - fill - gap) / (grad);

			int a = (int) (a1 * p + (1d - p) * a2);
			int r = (int) (r1 * p + (1d - p) * r2);
			int g = (int) (g1 * p + (1d - p) * g2);
			int b = (int) (b1 * p + (1d - p) * b2);

			return (a << 24) | (r << 16) | (g << 8) | b;
		}

		return rgb;
	}

	/**
	 * A two-pixel soft outer edge, thickness pixels of solid colour, then a two-pixel blend into
	 * the image.
	 */
	public static BufferedImage drawSimpleBorder(BufferedImage in, int radius, Color colour, int thickness) {

		return drawBorder(in, radius, colour, 2, thickness, 2, false);
	}

	public static BufferedImage drawBorder(BufferedImage in, int radius, Color colour, int fill, int gap, int grad, boolean matchColour) {

		int width = in.getWidth();
		int height = in.getHeight();

		BufferedImage img = copy(in, width, height);

		int rgb = colour.getRGB();

		// Pixels deeper than dst0 are past every band and stay unchanged.
		int dst0 = fill + gap + grad;

		// corners, computed for the upper left and mirrored
		for (int x = 0; x < radius; x++) {
			for (int y = 0; y < radius; y++) {
				// dst is the distance inward from the arc around (radius, radius); negative means
				// outside the arc, and that pixel becomes transparent. Example radius 10: pixel
				// (0,0) gives 10 - 14.1, so transparent.
				double dst = radius - Math.sqrt((1d * x - radius) * (1d * x - radius) + (1d * y - radius) * (1d * y - radius));
				if (dst < 0) {
					img.setRGB(x, y, 0);
					img.setRGB(width - x - 1, y, 0);
					img.setRGB(width - x - 1, height - y - 1, 0);
					img.setRGB(x, height - y - 1, 0);
				} else if (dst > dst0)
					continue;
				else {
					img.setRGB(x, y, getBorderColor(dst, img.getRGB(x, y), rgb, fill, gap, grad, matchColour));
					img.setRGB(width - x - 1, y, getBorderColor(dst, img.getRGB(width - x - 1, y), rgb, fill, gap, grad, matchColour));
					img.setRGB(width - x - 1, height - y - 1, getBorderColor(dst, img.getRGB(width - x - 1, height - y - 1), rgb, fill, gap, grad, matchColour));
					img.setRGB(x, height - y - 1, getBorderColor(dst, img.getRGB(x, height - y - 1), rgb, fill, gap, grad, matchColour));
				}
			}
		}

		// top/bottom bars
		for (int x = radius; x < width - radius; x++) {
			// The straight edges use the row or column index as the distance, but only for indices
			// below radius, so a border deeper than radius is cut at radius and radius 0 leaves
			// the image unchanged.
			for (int y = 0; y < radius; y++) {
				if (y > dst0)
					continue;
				img.setRGB(x, y, getBorderColor(y, img.getRGB(x, y), rgb, fill, gap, grad, matchColour));
				img.setRGB(x, height - y - 1, getBorderColor(y, img.getRGB(x, height - y - 1), rgb, fill, gap, grad, matchColour));
			}
		}

		// sides
		for (int y = radius; y < height - radius; y++) {
			for (int x = 0; x < radius; x++) {
				if (x > dst0)
					continue;
				img.setRGB(x, y, getBorderColor(x, img.getRGB(x, y), rgb, fill, gap, grad, matchColour));
				img.setRGB(width - x - 1, y, getBorderColor(x, img.getRGB(width - x - 1, y), rgb, fill, gap, grad, matchColour));
			}
		}

		return img;
	}

	/**
	 * Prints a parsed definition tree, indenting nested call arrays two more spaces per level and
	 * showing each leaf with its runtime class, which shows how a spec value was typed.
	 */
	private static void printDefinition(String ind, Object o) {

		if (o instanceof Object[]) {
			Object arr[] = (Object[]) o;
			for (int i = 0; i < arr.length; i++)
				printDefinition(ind + "  ", arr[i]);
		} else
			System.out.println(ind + "  '" + o + "'   " + o.getClass());
	}

	/**
	 * Tries interpretations in a fixed order and the first that parses wins: "12px" and "12" give
	 * Integer 12, "1.5" a Double, "TRUE" a Boolean, then colours, then calls; anything else stays
	 * a String and later acts as a name lookup. One quote is stripped from each end, so '7' is
	 * still Integer 7.
	 */
	private static Object parseDefinition(String spec) {

		String arg = spec.trim();

		if (arg.startsWith("\"") || arg.startsWith("'"))
			arg = arg.substring(1);

		if (arg.endsWith("\"") || arg.endsWith("'"))
			arg = arg.substring(0, arg.length() - 1);

		// look for int with a px suffix
		if (arg.endsWith("px"))
			try {
				return Integer.valueOf(arg.substring(0, arg.length() - 2).trim());
			} catch (Exception e) {
			}

		// look for int
		try {
			return Integer.valueOf(arg);
		} catch (Exception e) {
		}

		// look for double
		try {
			return Double.valueOf(arg);
		} catch (Exception e) {
		}

		// look for boolean
		try {
			if (arg.equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (arg.equalsIgnoreCase("false"))
				return Boolean.FALSE;
		} catch (Exception e) {
		}

		// look for colour
		if (arg.toLowerCase().startsWith("rgb(")) {

			if (arg.endsWith(")"))
				arg = arg.substring(4, arg.length() - 1);
			else
				arg = arg.substring(4, arg.length() - 1);

			arg = arg.trim();

			// A "#" form reads the hex digits as an opaque RGB colour. Otherwise three
			// comma-separated values are red, green and blue, and four put alpha first: "rgb(128,
			// 255, 0, 0)" is red at alpha 128.
			if (arg.startsWith("#")) {

				int rgb = Integer.parseInt(arg.substring(1), 16);

				return new Color(rgb);
			} else {
				String s[] = arg.split(",");

				int a = 255;

				int ctr = 0;

				if (s.length == 4)
					a = Integer.parseInt(s[ctr++].trim());

				int r = Integer.parseInt(s[ctr++].trim());
				int g = Integer.parseInt(s[ctr++].trim());
				int b = Integer.parseInt(s[ctr++].trim());

				return new Color(r, g, b, a);
			}
		}

		// look for method
		if (arg.indexOf("(") > 0) {

			// A call needs a name before "(" and must end in ")". The array holds the trimmed name
			// first, then each parsed argument: "blend(waves(w, h), x, 30)" becomes {"blend",
			// {"waves", "w", "h"}, "x", 30}.
			int start = arg.indexOf("(");

			if (!arg.endsWith(")"))
				throw new IllegalStateException("Missing closing bracket");

			int depth = 0;

			int argStart = start + 1;

			Vector args = new Vector();

			args.add(arg.substring(0, start).trim());

			for (int i = start + 1; i < arg.length() - 1; i++) {

				char ch = arg.charAt(i);

				if (ch == '(')
					depth++;
				else if (ch == ')')
					depth--;

				// depth counts brackets opened inside the outer call, so only commas at the top
				// level split arguments; commas inside nested calls or rgb(...) stay with their
				// argument.
				if (depth <= 0 && ch == ',') {
					args.add(parseDefinition(arg.substring(argStart, i)));
					argStart = i + 1;
				}
			}

			// The last argument ends just before the closing bracket.
			args.add(parseDefinition(arg.substring(argStart, arg.length() - 1)));
			return args.toArray();
		}

		return arg;
	}

	private static BufferedImage callImageFunction(Object[] in, Map toks, int depth) {

		// The lookup includes the argument count, so a call with a count no overload takes reports
		// "Unknown function".
		Method m = (Method) imageMethods.get(in[0] + "" + (in.length - 1));

		if (m == null)
			throw new IllegalStateException("Unknown function '" + in[0] + "'");

		if (in.length - 1 != m.getParameterTypes().length)
			throw new IllegalStateException("wrong number of arguments for function '" + m.getName() + "'");

		// Arguments are replaced in place in the stored array, turning names into their values and
		// nested calls into images before the call.
		for (int i = 1; i < in.length; i++)
			in[i] = computeResult(in[i], toks, depth + 1);

		try {
			Object[] v = new Object[in.length - 1];
			System.arraycopy(in, 1, v, 0, v.length);

			// A null receiver suffices because every registered method is static; exceptions
			// thrown inside the function arrive as InvocationTargetException and their cause is
			// reported.
			return (BufferedImage) m.invoke(null, v);

		} catch (Exception e) {
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			throw new IllegalStateException("Function '" + m.getName() + "' failed: " + t.getMessage(), t);
		}
	}

	/**
	 * in is a definition name, a nested call array or a plain value. A name still bound to a call
	 * is evaluated and its image stored back under the name, so each named image is built once and
	 * shared. depth rises by two per level of nesting or reference, so a cycle such as a=f(b),
	 * b=f(a) ends with the depth error instead of a stack overflow.
	 */
	private static Object computeResult(Object in, Map m, int depth) {

		if (depth > 100)
			throw new IllegalStateException("Maximum recursive variable substitution depth reached");

		Object value = m.get(in);

		if (value != null) {
			if (value instanceof Object[]) {
				value = callImageFunction((Object[]) value, m, depth + 1);
				if (value == null)
					return in;

				m.put(in, value);
				return value;
			} else
				return value;
		}

		// an inline function call
		if (in instanceof Object[])
			return callImageFunction((Object[]) in, m, depth + 1);

		// a plain value
		return in;
	}

	/**
	 * Prints each array element with its index and runtime class.
	 */
	private static void printArgs(Object[] o) {
		for (int i = 0; i < o.length; i++)
			System.out.println(i + "  " + o[i] + "  " + o[i].getClass());
	}

	/**
	 * Properties syntax applies: lines are name=value or name:value, "#" starts a comment line, a
	 * trailing backslash continues a line, and a repeated name replaces the earlier one.
	 */
	public static Map generateImages(String text) throws Exception {

		Properties p = new Properties();

		p.load(new StringReader(text));

		return generateImages(p);
	}

	/**
	 * Values must be Strings; each is parsed once into funcDef.
	 */
	public static Map generateImages(Map p) throws Exception {

		HashMap funcDef = new HashMap();

		Set keys = p.keySet();

		for (String k : (Set<String>) keys) {
			String text = ((String) p.get(k)).trim();

			Object arg = parseDefinition(text);

			funcDef.put(k, arg);
		}

		TreeMap result = new TreeMap();

		boolean allFixed = false;

		// Built images are written back under names already in funcDef, which replaces a value
		// without changing the key set being iterated. A pass counts as fixed only if no
		// definition was still a call when checked, so a spec with calls needs two passes: one to
		// build, one to confirm.
		for (int i = 0; i < 10; i++) {

			allFixed = true;

			for (String k : (Set<String>) funcDef.keySet()) {

				if (funcDef.get(k) instanceof Object[])
					allFixed = false;

				Object o = computeResult(k, funcDef, 0);

				// Only images go into the name-sorted result; numbers, colours and strings are
				// dropped.
				if (o != null && o instanceof BufferedImage)
					result.put(k, o);
			}

			if (allFixed)
				return result;
		}

		// Reached only if some definition is still a call after ten passes, as when a function
		// returns null and nothing is stored.
		throw new IllegalStateException("Failed to resolve construction spec");
	}

	/**
	 * Sample spec: w, h, c1 and c2 are plain values, im1 blends 30% of a wave pattern with 70%
	 * solid blue, and im3 rotates the stored im1 by 30 degrees. Only im1 and im3 are images, so
	 * the panel shows those two.
	 */
	public static void main(String[] args) throws Exception {

		String text = "w=400\n" + "h=300\n" + "c1=rgb(0, 50, 100)\n" + "c2=rgb(50, 200, 200)\n" + "im1=blend(waves(w, h, c1, c2, 50, -20), plain(w, h, rgb(0,0,255)), 30)\n"
						+ "im3=rotate(im1,30)";

		new ImageFrame(text);
	}
}
