package org.mivitec.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.mivitec.html.ImageGenerator;

/**
 * Loads and prepares small icon images.
 */
public class IconUtils {

    /** Reads an image from a class path resource, such as "resources/nereusv.png" */
    public static BufferedImage getImageFromResource(String resource) throws IOException {
        // Resolved from the class loader root, so the path takes no leading slash.
        InputStream in = IconUtils.class.getClassLoader().getResourceAsStream(resource);
        // getResourceAsStream returns null for a missing resource, which is turned into an
        // exception here.
        if (in == null)
            throw new IOException("No such resource: " + resource);
        try {
            // ImageIO.read returns null when no reader fits the data. The stream is closed either
            // way.
            return ImageIO.read(in);
        } finally {
            in.close();
        }
    }

    /** Scales the image to size x size */
    public static BufferedImage createScaledImage(BufferedImage image, int size) {
        return ImageGenerator.scale(image, size, size);
    }

    /** Makes every pixel of the top-left corner's colour transparent */
    public static BufferedImage makeTransparentEdges(BufferedImage image) {
        return ImageGenerator.makeEdgesTransparent(image);
    }
}
