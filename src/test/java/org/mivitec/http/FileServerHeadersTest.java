package org.mivitec.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class FileServerHeadersTest
{
	@Test
	void addHeaderGrowsPastTheInitialCapacity()
	{
		HTTPResponseHeaders h = new HTTPResponseHeaders();
		h.configureAsOK();
		for (int i = 0; i < 40; i++)
			h.addHeader("X-Copied-" + i, String.valueOf(i));
		assertEquals("39", h.getHeaderValue("X-Copied-39", null));
		assertEquals("0", h.getHeaderValue("X-Copied-0", null));
	}

	@Test
	void htmlTextIsSentAsUTF8() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new HTTPResponse(bos).sendResponse("<p>Caf\u00e9 \u20ac</p>");
		String sent = bos.toString(StandardCharsets.UTF_8);
		assertTrue(sent.contains("charset=utf-8") && sent.endsWith("\r\n\r\n<p>Caf\u00e9 \u20ac</p>"), sent);
		assertTrue(sent.contains("Content-Length: 16\r\n"), sent);
	}

	@Test
	void queryWithAPercentSignKeepsTheOtherParameters()
	{
		HashMap q = HTTPRequestHeaders.getQueryParameters("a=1&rate=50%&b=x+y");
		assertEquals("1", q.get("a"));
		assertEquals("x y", q.get("b"));
	}
}
