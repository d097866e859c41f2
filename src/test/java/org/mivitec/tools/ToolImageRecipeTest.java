package org.mivitec.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ToolImageRecipeTest
{
	@Test
	void generatesImagesHeadless() throws Exception
	{
		Map images = ImageGenerator.generateImages("w=40\nh=30\nim=rotate(plain(w,h,rgb(0,0,255)),90)");
		BufferedImage im = (BufferedImage) images.get("im");
		assertEquals(30, im.getWidth());
		assertEquals(40, im.getHeight());
		assertEquals(0xff0000ff, im.getRGB(15, 20));
	}
}
