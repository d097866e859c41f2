/*
 * Matches one URL by exact string equality, returning its handler for that URL and null for any
 * other, e.g. "/" matches "/" but not "/a".
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

public class StaticURLFilter implements HTTPRequestFilter {

	protected String urlPath;
	protected HTTPRequestHandler handler;

	public StaticURLFilter(String urlPath, HTTPRequestHandler handler) {
		this.urlPath = urlPath;
		this.handler = handler;
	}
	
	public HTTPRequestHandler findHandler(int httpMethod, String relativeURL, boolean isHTTP11, boolean https, InetAddress remoteAddr) throws IOException {
		return urlPath.equals(relativeURL) ? handler : null;
	}
}
