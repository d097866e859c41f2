package org.mivitec.html;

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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.mivitec.gui.ApplicationFrame;
import org.mivitec.gui.ErrorPanel;

/**
 * 
 * Utilities for generating background images for web pages using simple image 
 * generation functions and a concise syntax for creating web-page image 
 * backrgounds algorithmically
 */
public class ImageGenerator {

    private static HashMap imageMethods = new HashMap();          // map from method name followed by number of params to Java method instance; 
    static {
        ApplicationFrame.initialise();


        // register all java methods that can be called to manipulate images from the syntax
        try {
            Method[] methods = ImageGenerator.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                if (Modifier.isStatic(method.getModifiers()) &&
                        Modifier.isPublic(method.getModifiers()) &&
                        (method.getReturnType() == BufferedImage.class)) {
                    Class[] params = method.getParameterTypes();
                    imageMethods.put(method.getName() + params.length, method);
                }
            }
        } catch (Exception ax) {
            System.out.println("Warning: failed to map image manipulation methods!");
            ax.printStackTrace();
        }

    }


    /**
     * A simple GUI to configure and test image generation
     */
    public static class ImageFrame extends ApplicationFrame implements ActionListener {

        private JTextArea inputText, resultText;
        private ImagePanel imageResults;
        private JMenuItem bgBlack, bgWhite, compute;

        public ImageFrame(String inputVariables) {
            super("Automatic Image Generator");

            // set application icon for the frame
            try {
                this.setIconImage(ImageIO.read(getClass().getClassLoader().getResourceAsStream("resources/nereusv.png")));
            } catch (Exception ax) {
            }

            inputText = new JTextArea(inputVariables);
            resultText = new JTextArea("Ready");
            resultText.setEditable(false);

            imageResults = new ImagePanel();

            JSplitPane textPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(inputText), new JScrollPane(resultText));
            textPane.setDividerLocation(getBounds().width / 2);

            JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(imageResults), textPane);
            mainPane.setDividerLocation(getBounds().height * 4 / 5);

            getContentPane().add("Center", mainPane);

            JMenu actionMenu = new JMenu("Actions");
            compute = actionMenu.add("Compute Images");
            compute.addActionListener(this);
            compute.setAccelerator(KeyStroke.getKeyStroke("F8"));

            actionMenu.addSeparator();

            bgBlack = actionMenu.add("Black Background");
            bgBlack.addActionListener(this);
            bgWhite = actionMenu.add("White Background");
            bgWhite.addActionListener(this);

            JMenuBar mb = new JMenuBar();
            mb.add(actionMenu);

            this.setJMenuBar(mb);

            validate();
            setVisible(true);

            FunctionKeys fkh = new FunctionKeys();

            // register the function key listener that assigns function keys to GUI functions
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(fkh);

            // simulate click    
            compute.doClick();
        }


        protected void frameCloseRequested() {
            System.exit(0);
        }


        /** Internal dispatcher for function keys */
        class FunctionKeys implements KeyEventDispatcher {
            public boolean dispatchKeyEvent(KeyEvent e) {

                if ((e.getID() == e.KEY_PRESSED) && (e.getKeyCode() == KeyEvent.VK_F8)) {
                    compute.doClick();
                    return true;
                }
                return false;
            }
        }

     
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == bgBlack) {
                imageResults.setColours(Color.black, Color.yellow);
            } else if (evt.getSource() == bgWhite) {
                imageResults.setColours(Color.white, Color.black);
            } else if (evt.getSource() == compute) {
                try {
                    Map result = generateImages(inputText.getText());
                    imageResults.setImages(result);
                    resultText.setText("OK");
                } catch (Exception ax) {
                    resultText.setText(ErrorPanel.getErrorTrace(ax));
                }
            }
        }

        /**
         * Displays a collection of images produced by the image generator
         */
        class ImagePanel extends JPanel {

            int padding = 20;

            Color bgColour, outlineColour;
            BufferedImage[] imgs;
            Map nameIndex = new HashMap();
            Map positions = new HashMap();

            ImagePanel() {
                imgs = new BufferedImage[0];
                bgColour = Color.white;
                outlineColour = Color.black;

                DragHandler dh = new DragHandler();

                addMouseListener(dh);
                addMouseMotionListener(dh);
            }

            /** A mouse listener that permits dragging of displayed images */
            class DragHandler extends MouseAdapter implements MouseMotionListener {
                Point clickPoint, imagePos;
                BufferedImage target;

                public void mousePressed(MouseEvent e) {
                    imagePos = null;
                    clickPoint = null;

                    Point p = e.getPoint();
                    Rectangle r = new Rectangle();
                    
                    for (int i = 0; i < imgs.length; i++) {
                        int boxWidth = imgs[i].getWidth() + 2 * padding;
                        int boxHeight = imgs[i].getHeight() + 2 * padding;

                        Point position = (Point) positions.get(imgs[i]);
                        r.x = position.x;
                        r.y = position.y;
                        r.width = boxWidth;
                        r.height = boxHeight;

                        if (r.contains(p)) {
                            imagePos = position;
                            clickPoint = p;
                            target = imgs[i];

                            // increase the Z-Ordering of the image so that it always appears at the front 
                            System.arraycopy(imgs, 0, imgs, 1, i);
                            imgs[0] = target;
                            repaint();

                            return;
                        }
                    }

                }


                public void mouseReleased(MouseEvent e) {
                    imagePos = null;
                    clickPoint = null;

                    repaint();
                }


                public void mouseMoved(MouseEvent e) {
                }


                public void mouseDragged(MouseEvent e) {
                    if (clickPoint == null)
                        return;

                    Point p = e.getPoint();

                    int dx = p.x - clickPoint.x;
                    int dy = p.y - clickPoint.y;

                    int newX = Math.max(0, imagePos.x + dx);
                    int newY = Math.max(0, imagePos.y + dy);

                    positions.put(target, new Point(newX, newY));

                    repaint();
                }

            }

            void setImages(Map results) {
                imgs = new BufferedImage[results.size()];
                results.values().toArray(imgs);

                positions.clear();
                nameIndex.clear();

                Iterator it = results.keySet().iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    BufferedImage image = (BufferedImage) results.get(name);
                    nameIndex.put(image, name);
                }

                int panelWidth = 10 * padding;
                int panelHeight = 10 * padding;

                // compute image layout and resize panel to fit 
                int x = padding;
                int y = padding;
                int maxHeight = 0;

                for (int i = 0; i < imgs.length; i++) {
                    positions.put(imgs[i], new Point(x, y));

                    // move preferred position to right for next image
                    x += imgs[i].getWidth() + 3 * padding;
                    maxHeight = Math.max(maxHeight, imgs[i].getHeight() + 2 * padding);
                    panelWidth = Math.max(panelWidth, x);
                    if (x > 1500) {
                        y += maxHeight + padding;
                        maxHeight = 0;
                        x = padding;
                    }
                }

                panelHeight = y;
                setPreferredSize(new Dimension(panelWidth, panelHeight));

                revalidate();
               
                repaint();
            }
            
            /** Sets the background and outline colours */
            void setColours(Color bgCol, Color outlineCol) {                
                bgColour = bgCol;
                outlineColour = outlineCol;
                repaint();
            }

            /**
             * Draws the images at their current positions, each with an outline and its name
             */
            protected void paintComponent(Graphics g) {
                Dimension panelSize = getSize();

                g.setColor(bgColour);
                g.fillRect(0, 0, panelSize.width, panelSize.height);

                Rectangle r = new Rectangle();

                g.setColor(outlineColour);

                // draw the images in the reverse order to that in which they are stored
                // so that visibility increases towards the front
                for (int i = imgs.length - 1; i >= 0; i--) {
                    Point position = (Point) positions.get(imgs[i]);

                    Point right                   = new Point(position.x + imgs[i].getWidth() + 2 * padding,
                                                    position.y + imgs[i].getHeight() + 2 * padding);
                    r.add(position);
                    r.add(right);

                    g.drawRect(position.x, position.y, right.x - position.x, right.y - position.y);

                    g.drawString((String) nameIndex.get(imgs[i]), position.x + padding, position.y + 15);

                    g.drawImage(imgs[i], position.x + padding, position.y + padding, null);
                }

                // resize panel if images outgrow panel
                Rectangle panelBounds = new Rectangle(0, 0, panelSize.width, panelSize.height);

                if (!panelBounds.contains(r)) {
                    setPreferredSize(new Dimension(r.width, r.height));
                    revalidate();
                }

            }

        }

    }

    // ********* Image Manipulation Functions Supported by Generation Code **************** //

    /** Loads an image from the given file */
    public static BufferedImage load(String fname) {
        try {
            return ImageIO.read(new File(fname));
        } catch (Exception ax) {
            throw new IllegalStateException("Cannot load image file '" + fname + "'");
        }
    }

    /** Writes the supplied image to the given file, will return original image */
    public static BufferedImage save(BufferedImage img, String fname) {
        try {
            // false when no writer takes this image in that format, e.g. an alpha image as JPEG
            if (!ImageIO.write(img, fname.substring(fname.lastIndexOf(".") + 1).toUpperCase(), new File(fname))) {
                throw new IllegalStateException();
            }
        } catch (Exception ax) {
            throw new IllegalStateException("Cannot save image file '" + fname + "'");
        }
        return img;
    }

    /** Creates a plain colour image with the supplied dimensions and colour */
    public static BufferedImage plain(int width, int height, Color col) {
        BufferedImage img                   = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int col2                   = col.getRGB();

        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, col2);
            }
        }
        return img;
    }

    /** Creates a gradient image with the supplied dimensions and colours using the specified exponent */
    public static BufferedImage gradient(int width, int height, Color col1, Color col2, double exp) {
        BufferedImage img                   = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                double f                   = 1.0 * x / img.getWidth();

                if (exp != 1.0) {
                    f = Math.pow(f, exp);
                }

                int r = (int) (col1.getRed() * f + (1.0 - f) * col2.getRed());
                int b = (int) (col1.getBlue() * f + (1.0 - f) * col2.getBlue());
                int g = (int) (col1.getGreen() * f + (1.0 - f) * col2.getGreen());
                int a = (int) (col1.getAlpha() * f + (1.0 - f) * col2.getAlpha());
                img.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }

        return img;
    }


    /** Creates a waved pattern of colour gradients with the supplied dimensions and colours using the specified
     * wavelength and specified angle */
    public static BufferedImage waves(int width, int height, Color col1, Color col2, int spatialFreq, int angle) {
        BufferedImage img                   = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        double gen_angle                   = angle / 360.0 * Math.PI * 2.0 + Math.PI / 2.0;   // 0 = horizontal

        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                double f                   = 0.5 * Math.cos((x * Math.cos(gen_angle) + y * Math.sin(gen_angle)) / spatialFreq * Math.PI * 2.0) + 0.5;          // compute orthogonal distance from the line with the supplied angle

                int r = (int) (col1.getRed() * f + (1.0 - f) * col2.getRed());
                int b = (int) (col1.getBlue() * f + (1.0 - f) * col2.getBlue());
                int g = (int) (col1.getGreen() * f + (1.0 - f) * col2.getGreen());
                int a = (int) (col1.getAlpha() * f + (1.0 - f) * col2.getAlpha());
                img.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }

        return img;
    }


    /** Creates a blend of the two images, weighting the first image by the given percentage */
    public static BufferedImage blend(BufferedImage img1, BufferedImage img2, int percent) {
        int f1, f2, width = img1.getWidth(), height = img1.getHeight();
        double f = percent / 100.0;

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                int rgb1                   = img1.getRGB(x, y);
                int rgb2                   = img2.getRGB(x, y);

                f1 = rgb1 >> 24 & 0xff;
                f2 = rgb2 >> 24 & 0xff;
                int a = (int) (f1 * f + (1.0 - f) * f2);

                f1 = rgb1 >> 16 & 0xff;
                f2 = rgb2 >> 16 & 0xff;
                int r = (int) (f1 * f + (1.0 - f) * f2);

                f1 = rgb1 >> 8 & 0xff;
                f2 = rgb2 >> 8 & 0xff;
                int g = (int) (f1 * f + (1.0 - f) * f2);

                f1 = rgb1 & 0xff;
                f2 = rgb2 & 0xff;
                int b = (int) (f1 * f + (1.0 - f) * f2);

                result.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }

        return result;
    }

    /** Creates a copy of the supplied image */
    public static BufferedImage copy(BufferedImage img) {
        return copy(img, img.getWidth(), img.getHeight());
    }

    /** Creates a copy of the supplied image by drawing it onto a new ARGB image */
    private static BufferedImage copy(BufferedImage img, int width, int height) {
        BufferedImage result               = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        g.drawImage(img, 0, 0, null);

        g.dispose();

        return result;
    }


    /** Creates a blured version of the image */
    public static BufferedImage blur(BufferedImage img, int gridSize) {
        BufferedImage result               = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);

        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                int a1 = 0, r1 = 0, g1 = 0, b1 = 0, n = 0;
                for (int dx = -gridSize; dx <= gridSize; dx++) {
                    for (int dy = -gridSize; dy <= gridSize; dy++) {
                        try {
                            int rgb                   = img.getRGB(x + dx, y + dy);
                            int a = rgb >> 24 & 0xff;
                            int r = rgb >> 16 & 0xff;
                            int g = rgb >> 8 & 0xff;
                            int b = rgb & 0xff;

                            a1 += a;
                            r1 += r;
                            g1 += g;
                            b1 += b;
                            n += 1;
                        }
                        catch (Exception ax) {
                        }
                    }
                }

                result.setRGB(x, y, ((a1 / n) << 24) | ((r1 / n) << 16) | ((g1 / n) << 8) | (b1 / n));

            }
        }

        return result;
    }

    /** Crops a region of the given width and height starting at the given offset of the supplied image */
    public static BufferedImage crop(BufferedImage img, int x1, int y1, int width, int height) {
        BufferedImage result_img               = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result_img.createGraphics();

        g.drawImage(img, -x1, -y1, null);

        g.dispose();

        return result_img;
    }

    /** Scales the image by the supplied factor using smooth interpolation */
    public static BufferedImage scaleByFactor(BufferedImage image, double factor) {
        int x2                   = (int) (image.getWidth() * factor);
        int y2                   = (int) (image.getHeight() * factor);

        BufferedImage result_img               = new BufferedImage(x2, y2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result_img.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(image, 0, 0, x2, y2, null);

        g.dispose();

        return result_img;
    }

    /** Scales the supplied image to a specific width while preserving the aspect ratio */
    public static BufferedImage scaleToWidth(BufferedImage img, int width) {
        int x2                   = (int) (1.0 * width);
        int y2                   = (int) (1.0 * width * img.getHeight() / img.getWidth());

        BufferedImage result               = new BufferedImage(x2, y2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(img, 0, 0, x2, y2, null);

        g.dispose();

        return result;
    }


    /** Scales the specified image to a specific width and hieght, centering the image and padding with transparency */
    public static BufferedImage padToSize(BufferedImage img, int x2, int y2) {
        return padToSize(img, x2, y2, true);
    }

    /** Scales the specified image to a specific width and hieght, padding with transparency or centering as specified */
    public static BufferedImage padToSize(BufferedImage img, int x2, int y2, boolean centered) {
        return padToSize(img, x2, y2, new Color(0, 0, 0, 0), centered);
    }

    /** Scales the specified image to a specific width and hieght, padding with the given colour or centering as specified */
    public static BufferedImage padToSize(BufferedImage img, int x2, int y2, Color padCol, boolean centered) {
        BufferedImage result               = new BufferedImage(x2, y2, BufferedImage.TYPE_INT_ARGB);
        int padding                   = padCol.getRGB();

        for (int x = 0; x < result.getWidth(); x++) {
            for (int y = 0; y < result.getHeight(); y++) {
                result.setRGB(x, y, padding);
            }
        }

        // shrink the image so that it fits within both the width and the height, never enlarging it
        double factor                   = Math.min(Math.min(1.0, 1.0 * y2 / img.getHeight()), 1.0 * x2 / img.getWidth());

        int x2a                   = (int) (img.getWidth() * factor);
        int y2a                   = (int) (img.getHeight() * factor);

        Graphics2D g = result.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (centered) {
            g.drawImage(img, (result.getWidth() - x2a) / 2, (result.getHeight() - y2a) / 2, x2a, y2a, null);
        } else {
            g.drawImage(img, 0, 0, x2a, y2a, null);
        }

        g.dispose();

        return result;
    }


    /** Scales the supplied image to a specific height while preserving the aspect ratio */
    public static BufferedImage scaleToHeight(BufferedImage img, int height) {
        int x2                   = (int) (1.0 * height * img.getWidth() / img.getHeight());
        int y2                   = height;

        BufferedImage result               = new BufferedImage(x2, y2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(img, 0, 0, x2, y2, null);

        g.dispose();

        return result;
    }



    /** Scales the supplied image to a specific width and heightts */
    public static BufferedImage scale(BufferedImage img, int x2, int y2) {
        BufferedImage result               = new BufferedImage(x2, y2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(img, 0, 0, x2, y2, null);

        g.dispose();

        return result;
    }


    /** Reflects the image horizontally and returns the reflected image */
    public static BufferedImage flipHorizontal(BufferedImage img) {
        BufferedImage result               = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        int width                   = result.getWidth();
        g.scale(-1, 1);
        g.translate(-width, 0);

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(img, 0, 0, null);

        g.dispose();

        return result;
    }


    /** Flips the image vertically and returns the reflected image */
    public static BufferedImage flipVertical(BufferedImage img) {
        BufferedImage result               = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        int height                   = result.getHeight();

        g.scale(1, -1);
        g.translate(0, -height);

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(img, 0, 0, null);

        g.dispose();

        return result;
    }



    /** Rotates the image by the specified degree value and returns the rotated image - will be slightly larger than the original */
    public static BufferedImage rotate(BufferedImage img, int value) {
        /* rotation by angle a:
         * x' = (cos a * x) + (sin a * y)
         * y' = (-sin a * x) + (cos a * y)
         */

        double angle                   = -Math.PI / 180.0 * value;
        int width                   = img.getWidth(),
        height                   = img.getHeight();

        double a                   = Math.abs(Math.cos(angle)),                 // values for scaling translated image dimensions
                b                   = Math.abs(Math.sin(angle));

        int newWidth                   = (int) (a * width + b * height + 0.5);             // bounding box of the rotated image
        int newHeight                   = (int) (b * width + a * height + 0.5);

        BufferedImage result_img               = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result_img.createGraphics();

        g.translate((newWidth / 2), (newHeight / 2));
        g.rotate(angle);
        g.translate(-width / 2, -height / 2);

        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(img, 0, 0, null);

        g.dispose();

        return result_img;
    }


    /** Returns a new image with the two source images joined together */
    public static BufferedImage join(BufferedImage img1, BufferedImage img2) {
        int width                   = img1.getWidth() + img2.getWidth();
        int height                   = Math.max(img1.getHeight(), img2.getHeight());

        BufferedImage result               = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        g.drawImage(img1, 0, 0, null);
        g.drawImage(img2, img1.getWidth(), 0, null);

        g.dispose();

        return result;
    }

    /** Returns a new image with the two source images stacked above each other */
    public static BufferedImage stack(BufferedImage img1, BufferedImage img2) {
        int width                   = Math.max(img1.getWidth(), img2.getWidth());
        int height                   = img1.getHeight() + img2.getHeight();

        BufferedImage result               = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D      g                   = result.createGraphics();

        g.drawImage(img1, 0, 0, null);
        g.drawImage(img2, 0, img1.getHeight(), null);

        g.dispose();

        return result;
    }


    /** Returns a new image with the foreground image overlayed on the supplied background at the centre */
    public static BufferedImage overlayCentre(BufferedImage foreground, BufferedImage background) {
        BufferedImage result               = copy(background);

        Graphics2D g = result.createGraphics();
        g.drawImage(foreground, (background.getWidth() - foreground.getWidth()) / 2, (background.getHeight() - foreground.getHeight()) / 2, null);

        g.dispose();

        return result;
    }

    /** Returns a new image with the foreground image overlayed on the supplied background at the given coordinate */
    public static BufferedImage overlay(BufferedImage foreground, BufferedImage background, int atX, int atY) {
        BufferedImage result               = copy(background);

        Graphics2D g = result.createGraphics();
        g.drawImage(foreground, atX, atY, null);

        g.dispose();


        return result;
    }


    /** Rounds the corners of the given image with a radius and returns the transparent-edged image */
    public static BufferedImage roundCorners(BufferedImage imgSrc, int radius) {
        int width                   = imgSrc.getWidth(),
                height                   = imgSrc.getHeight();

        BufferedImage img               = copy(imgSrc, width, height);

        for (int x = 0; x < radius; x++) {
            for (int y = 0; y < radius; y++) {
                if ((x - radius) * (x - radius) + (y - radius) * (y - radius) > radius * radius) {
                    img.setRGB(x, y, 0);
                    img.setRGB(width - x - 1, y, 0);
                    img.setRGB(width - x - 1, height - y - 1, 0);
                    img.setRGB(x, height - y - 1, 0);
                }
            }
        }

        return img;
    }

    /** Returns a new image with zero alpha wherever the colour equals that of the top-left corner */
    public static BufferedImage makeEdgesTransparent(BufferedImage img) {
        BufferedImage result               = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int background_col                   = img.getRGB(0, 0);

        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int rgb                   = img.getRGB(x, y);
                if (rgb == background_col) {
                    result.setRGB(x, y, 0);
                } else {
                    result.setRGB(x, y, rgb);
                }
            }
        }

        return result;
    }


    /** Returns a new image with no alpha channel */
    public static BufferedImage noAlpha(BufferedImage img) {
        BufferedImage result               = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D g = result.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();

        return result;
    }

    /** Replaces occurrences of a given colour with another colour */
    public static BufferedImage replaceColour(BufferedImage img, Color colFrom, Color colTo) {
        BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);

        int from = colFrom.getRGB() & 0xffffff;
        int to = colTo.getRGB() & 0xffffff;

        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int rgb = img.getRGB(x, y);
                // compare the colour without its alpha, which is kept in the replacement
                if ((rgb & 0xffffff) == from) {
                    result.setRGB(x, y, ((rgb & 0xff000000) | to));
                } else {
                    result.setRGB(x, y, rgb);
                }
            }
        }

        return result;
    }


    /** Computes the colour of a border pixel at the given distance from the outer edge */
    private static int getBorderColor(double dist, int col, int borderCol, int border, int middle, int cut, boolean reverse) {
        if (dist < border) {
            int newN = (int) (255 * dist / border);
            if (reverse) {
                borderCol = (newN << 24) | (col & 0xffffff);        // adjust alpha to create blended effect
            } else {
                borderCol = (newN << 24) | (borderCol & 0xffffff);
            }
        } else if (dist < border + middle) {
            // plain border colour
        } else if (dist < border + middle + cut) {
            int borderA = borderCol >> 24 & 0xff, borderR = borderCol >> 16 & 0xff, borderG = borderCol >> 8 & 0xff, borderB = borderCol & 0xff;
            int colA = col >> 24 & 0xff, colR = col >> 16 & 0xff, colG = col >> 8 & 0xff, colB = col & 0xff;

            double c2 = 1.0 - (dist - border - middle) / cut;


            int a2 = (int) ((borderA) * c2 + (1.0 - c2) * colA),
                    r2 = (int) ((borderR) * c2 + (1.0 - c2) * colR),
                    g2 = (int) ((borderG) * c2 + (1.0 - c2) * colG),
                    b2 = (int) ((borderB) * c2 + (1.0 - c2) * colB);
            borderCol = (a2 << 24) | (r2 << 16) | (g2 << 8) | b2;
        } else {
            borderCol = col;
        }
        return borderCol;
    }

    public static BufferedImage drawSimpleBorder(BufferedImage imgSrc, int radius, Color borderColor,
            int border        // border size
    ) {
        return drawBorder(imgSrc, radius, borderColor, 2, border, 2, false);
    }

    public static BufferedImage drawBorder(BufferedImage imgSrc, int radius, Color borderColor,
            int border,        // border size
            int middle,        // null region between transparent area and blended color border area
            int cut,           // blended region for transparency around border size
            boolean reverse    // if true, blend from inside area, else from outside
    ) {
        int width                   = imgSrc.getWidth(),
                height                   = imgSrc.getHeight();

        BufferedImage img               = copy(imgSrc, width, height);
        int borderCol                   = borderColor.getRGB();
        int total                   = border + middle + cut;    // total size of blended border

        for (int x = 0; x < radius; x++) {
            for (int y = 0; y < radius; y++) {
                double dist                   = (radius - Math.sqrt((1.0 * x - radius) * (1.0 * x - radius) + (1.0 * y - radius) * (1.0 * y - radius)));
                if (dist < 0) {
                    img.setRGB(x, y, 0);
                    img.setRGB(width - x - 1, y, 0);
                    img.setRGB(width - x - 1, height - y - 1, 0);
                    img.setRGB(x, height - y - 1, 0);
                } else if (dist > total) {
                    // inside the border region, so don't apply border

                } else {

                    // apply blended border to corners
                    int col;

                    // top left
                    col = img.getRGB(x, y);
                    int newCol                   = getBorderColor(dist, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(x, y, newCol);

                    // top right
                    col = img.getRGB(width - x - 1, y);
                    newCol = getBorderColor(dist, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(width - x - 1, y, newCol);

                    // bottom right
                    col = img.getRGB(width - x - 1, height - y - 1);
                    newCol = getBorderColor(dist, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(width - x - 1, height - y - 1, newCol);

                    // bottom left
                    col = img.getRGB(x, height - y - 1);
                    newCol = getBorderColor(dist, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(x, height - y - 1, newCol);
                }
            }
        }


        // apply border to edges
        for (int x = radius; x < width - radius; x++) {
            for (int y = 0; y < radius; y++) {
                if (y > total) {

                } else {

                    // top 
                    int col                   = img.getRGB(x, y);
                    int newCol                   = getBorderColor(y, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(x, y, newCol);

                    // bottom
                    col = img.getRGB(x, height - y - 1);
                    newCol = getBorderColor(y, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(x, height - y - 1, newCol);
                }
            }
        }

        for (int y = radius; y < height - radius; y++) {
            for (int x = 0; x < radius; x++) {
                if (x > total) {

                } else {

                    // left
                    int col                   = img.getRGB(x, y);
                    int newCol                   = getBorderColor(x, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(x, y, newCol);

                    // right
                    col = img.getRGB(width - x - 1, y);
                    newCol = getBorderColor(x, col, borderCol, border, middle, cut, reverse);
                    img.setRGB(width - x - 1, y, newCol);
                }
            }
        }

        return img;

    }

    private static void printDefinition(String tab, Object o) {
        if (o instanceof Object[]) {
            Object[] os = (Object[]) o;
            for (int i = 0; i < os.length; i++) {
                printDefinition(tab + "  ", os[i]);
            }
        } else {
            System.out.println(tab + "  '" + o + "'   " + o.getClass());
        }
    }

    /** Parses a string definition into arrays, ints and string values */
    private static Object parseDefinition(String text) {
        text = text.trim();

        if (text.startsWith("\"") || text.startsWith("'")) {
            text = text.substring(1);
        }

        if (text.endsWith("\"") || text.endsWith("'")) {
            text = text.substring(0, text.length() - 1);
        }


        if (text.endsWith("px")) {
            try {
                return Integer.valueOf(text.substring(0, text.length() - 2).trim());
            } catch (Exception ax) {
            }
        }

        try {
            return Integer.valueOf(text);
        } catch (Exception ax) {
        }

        try {
            return Double.valueOf(text);
        } catch (Exception ax) {
        }

        try {
            if (text.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            } else if (text.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        } catch (Exception ax) {
        }

        if (text.toLowerCase().startsWith("rgb(")) {
            String params;
            if (text.endsWith(")")) {
                params = text.substring(4, text.length() - 1);
            } else {
                params = text.substring(4, text.length() - 1);
            }
            String args[] = params.split(",");
            int R = 0, G = 0, B = 0, a = 255;
            int pos = 0;

            if (args.length == 4) {
                a = Integer.parseInt(args[pos++].trim());
            }
            R = Integer.parseInt(args[pos++].trim());
            G = Integer.parseInt(args[pos++].trim());
            B = Integer.parseInt(args[pos++].trim());

            return new Color(R, G, B, a);

        }

        if (text.indexOf("(") > 0) {
            // image function call?
            int sp = text.indexOf("(");

            if (!text.endsWith(")")) {
                throw new IllegalStateException("Missing closing bracket");
            }

            int parenCount = 0;
            int s1 = sp + 1;

            Vector substrings = new Vector();
            substrings.add(text.substring(0, sp).trim());

            // briefly parse the token contents to find the substrings
            for (int i = sp + 1; i < text.length() - 1; i++) {
                char c = text.charAt(i);
                if (c == '(') {
                    parenCount++;
                } else if (c == ')') {
                    parenCount--;
                }

                if (parenCount <= 0 && c == ',') {
                    Object defn = parseDefinition(text.substring(s1, i));
                    substrings.add(defn);
                    s1 = i + 1;
                }
            }

            substrings.add(parseDefinition(text.substring(s1, text.length() - 1)));
            return substrings.toArray();
        }

        // have plain text value
        return text;
    }

    /** Calls the image generation function encoded by the arguments */
    private static BufferedImage callImageFunction(Object[] args, Map productions, int recurseLevel) {
        Method m = (Method) imageMethods.get(args[0] + "" + (args.length - 1));

        if (m == null) {
            throw new IllegalStateException("Unknown function '" + args[0] + "'");
        } else if (args.length - 1 != m.getParameterTypes().length) {
            throw new IllegalStateException("wrong number of arguments for function '" + m.getName() + "'");
        }

        // recursively compute the parameters to this function call if possible
        for (int i = 1; i < args.length; i++) {
            args[i] = computeResult(args[i], productions, recurseLevel + 1);
        }

        try {
            Object[] params                   = new Object[args.length - 1];

            System.arraycopy(args, 1, params, 0, params.length);

            return (BufferedImage) m.invoke(null, params);
        } catch (Exception ax) {
            throw new IllegalStateException("Function '" + args[0] + "' failed", ax);
        }
    }


    /** Recursively computes the result of the specified key in the production map, adding result back to the map so it isn't recomputed */
    private static Object computeResult(Object key, Map productions, int recurseLevel) {
        if (recurseLevel > 100) {
            throw new IllegalStateException("Maximum recursive variable substitution depth reached");
        }

        Object existingValue = productions.get(key);

        if (existingValue != null) {
            if (existingValue instanceof Object[]) {
                existingValue = callImageFunction((Object[]) existingValue, productions, recurseLevel + 1);
                if (existingValue == null) {
                    return key;
                }
                productions.put(key, existingValue);
            }
            return existingValue;
        } else {
            // if the value isn't in the image repository, unsubstituted values should be returned but then image 
            // functions should be replaced with their bound value

            if (key instanceof Object[]) {
                return callImageFunction((Object[]) key, productions, recurseLevel + 1);
            }

            return key;
        }
    }


    /** Print out the arguments of an image function */
    private static void printArgs(Object[] vec) {
        for (int i = 0; i < vec.length; i++) {
            System.out.println(i + "  " + vec[i] + "  " + vec[i].getClass());
        }
    }


    // ******* an automatic image generator based on combining simple image primitives into a final image ************ //

    public static Map generateImages(String inputVariableDefinition) throws Exception {
        Properties props = new Properties();
        props.load(new StringReader(inputVariableDefinition));


        // process the hashmap mapping variables or expressions onto static or function values
        return generateImages(props);
    }


    /** Will return the images map */
    public static Map generateImages(Map initialVariables) throws Exception {
        HashMap tempValues = new HashMap();

        // parse all the input variables so that the string expression is evaluated or expanded

        Iterator it = initialVariables.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) initialVariables.get(key);
            Object obj = parseDefinition(value.trim());
            tempValues.put(key, obj);
        }

        TreeMap definedImages = new TreeMap();

        // substitute the right-hand values in all function calls or string values
        int count = 0;
        while (count < 10) {       // only allow 10 passes before function computations are acknowledged to have got "stuck"
            boolean finished = true;

            it = tempValues.keySet().iterator();

            while (it.hasNext()) {
                String key = (String) it.next();
                Object obj = tempValues.get(key);
                if (obj instanceof Object[]) {
                    finished = false;
                }

                // store result of compuation for return
                obj = computeResult(key, tempValues, 0);
                if (obj != null && obj instanceof BufferedImage) {
                    definedImages.put(key, obj);
                }
            }

            // cease iteration if all values could be evaluated
            if (finished) {
                break;
            }

            count++;
        }

        if (count == 10) {
            throw new IllegalStateException("Failed to resolve construction spec");
        }

        return definedImages;
    }



    public static void main(String[] argv) throws Exception {
        new ImageFrame("w=400\nh=300\nc1=rgb(0, 50, 100)\nc2=rgb(50, 200, 200)\nim1=blend(waves(w, h, c1, c2, 50, -20), plain(w, h, rgb(0,0,255)), 30)\nim3=rotate(im1,30)");
    }

}
