package org.mivitec.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ToolImageRecipeTest
{
	@Test
	void generatesImagesHeadless() throws Exception
	{
		// Rotating a 40 by 30 image by 90 degrees gives 30 by 40.
		Map images = ImageGenerator.generateImages("w=40\nh=30\nim=rotate(plain(w,h,rgb(0,0,255)),90)");
		BufferedImage im = (BufferedImage) images.get("im");
		assertEquals(30, im.getWidth());
		assertEquals(40, im.getHeight());
		// 0xff0000ff is opaque blue in ARGB, read from the middle of the rotated image.
		assertEquals(0xff0000ff, im.getRGB(15, 20));
	}

	@Test
	void loadsASingleQuotedPath(@TempDir File dir) throws Exception
	{
		File png = new File(dir, "blue.png");
		ImageIO.write((BufferedImage) ImageGenerator.generateImages("b=plain(4,3,rgb(0,0,255))").get("b"), "png", png);
		// The path is given in single quotes.
		BufferedImage im = (BufferedImage) ImageGenerator.generateImages("pic=load('" + png.getPath() + "')").get("pic");
		assertEquals(4, im.getWidth());
	}

	@Test
	void reportsWhyAFunctionFailed(@TempDir File dir) throws Exception
	{
		File missing = new File(dir, "missing.png");
		// A failing function throws IllegalStateException naming what it could not do.
		Exception e = assertThrows(IllegalStateException.class, () -> ImageGenerator.generateImages("pic=load('" + missing.getPath() + "')"));
		assertTrue(e.getMessage().contains("Cannot load image file"), e.getMessage());

		// no writer takes an alpha image as JPEG, so nothing is saved
		File jpg = new File(dir, "b.jpg");
		e = assertThrows(IllegalStateException.class, () -> ImageGenerator.generateImages("b=save(plain(4,3,rgb(0,0,255)),'" + jpg.getPath() + "')"));
		assertTrue(e.getMessage().contains("Cannot save image file"), e.getMessage());
		assertFalse(jpg.exists());
	}
}
