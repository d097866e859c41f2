package org.mivitec.html;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ContentEngineSiteTest
{
	@TempDir File tmp;

	String build(String siteXml) throws Exception
	{
		File src = new File(tmp, "src");
		File out = new File(tmp, "out");
		src.mkdir();
		out.mkdir();
		Files.writeString(new File(src, "site.xml").toPath(), siteXml);
		ContentEngine.main(new String[] { new File(src, "site.xml").getPath(), out.getPath(), "-noimages" });
		return out.getPath();
	}

	static String read(String dir, String name) throws Exception
	{
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	void buildsTwoPagesFromATemplateWithVariablesAndScript() throws Exception
	{
		String out = build("<variables>\nw=400\nname=Mivitec\n</variables>\n"
				+ "<template id=\"page\"><html><title><title/></title><h1>${name}</h1><page/></html></template>\n"
				+ "<output file=\"index.html\"><page title=\"Home\">Twice ${w*2}.</page></output>\n"
				+ "<output file=\"sub/about.html\"><page title=\"About\">About ${name}.</page></output>\n");
		assertEquals("<html><title>Home</title><h1>Mivitec</h1>Twice 800.</html>", read(out, "index.html"));
		assertEquals("<html><title>About</title><h1>Mivitec</h1>About Mivitec.</html>", read(out, "sub/about.html"));
	}

	@Test
	void aValueHoldingItsOwnTagIsInsertedOnce() throws Exception
	{
		String out = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> build(
				"<template id=\"page\"><title/>|<page/></template>\n"
				+ "<output file=\"a.html\"><page title=\"x <title/>\">body</page></output>\n"));
		assertEquals("x <title/>|body", read(out, "a.html"));
	}

	@Test
	void savingToAFormatWithoutAWriterFails() throws Exception
	{
		BufferedImage im = ImageGenerator.plain(4, 4, java.awt.Color.blue);
		File jpg = new File(tmp, "a.jpg");
		assertThrows(IllegalStateException.class, () -> ImageGenerator.save(im, jpg.getPath()));
		assertFalse(jpg.exists());
		assertSame(im, ImageGenerator.save(im, new File(tmp, "a.png").getPath()));
		assertTrue(new File(tmp, "a.png").length() > 0);

		File site = new File(tmp, "src/site.xml");
		site.getParentFile().mkdir();
		Files.writeString(site.toPath(), "<images>\nb.jpg=plain(4,4,rgb(0,0,255))\n</images>\n");
		Exception e = assertThrows(IllegalStateException.class, () -> ContentEngine.main(new String[] { site.getPath(), tmp.getPath() }));
		assertTrue(e.getCause().getMessage().contains("b.jpg"), e.toString());
	}

	@Test
	void generatesImagesHeadless() throws Exception
	{
		Map images = ImageGenerator.generateImages("w=40\nh=30\nim=plain(w,h,rgb(0,0,255))");
		BufferedImage im = (BufferedImage) images.get("im");
		assertEquals(40, im.getWidth());
		assertEquals(30, im.getHeight());
		assertEquals(0xff0000ff, im.getRGB(20, 15));
	}
}
