package org.mivitec.http;

import static org.junit.jupiter.api.Assertions.*;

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
}
