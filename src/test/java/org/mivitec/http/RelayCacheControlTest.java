package org.mivitec.http;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** useCache() as ProxiedHTTPResponseHandler reads it from the browser's request. */
public class RelayCacheControlTest
{
	@Test
	void noCacheRequestIsNotServedFromCache()
	{
		HTTPRequestHeaders plain = new HTTPRequestHeaders();
		assertTrue(plain.useCache());
		HTTPRequestHeaders noCache = new HTTPRequestHeaders();
		noCache.addHeader("Cache-Control", "no-cache");
		assertFalse(noCache.useCache());
	}
}
