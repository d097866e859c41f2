/*
 * Asks each wrapped filter in array order and returns the first non-null handler, so earlier
 * filters take precedence; it returns null if none match or the array is empty.
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

public class OrderedHTTPRequestFilter implements HTTPRequestFilter {
	protected HTTPRequestFilter[] filters;

	public OrderedHTTPRequestFilter(HTTPRequestFilter[] filters) {
		this.filters = filters;
	}
	
	public HTTPRequestHandler findHandler(int httpMethod, String relativeURL, boolean isHTTP11, boolean https, InetAddress remoteAddr) throws IOException {
		for (int i=0; i < filters.length; i++) {
			HTTPRequestHandler handler = filters[i].findHandler(httpMethod, relativeURL, isHTTP11, https, remoteAddr);
			if (handler != null)
				return handler;
		}

		return null;
	}
}
