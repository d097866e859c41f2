/*
 * Routes a request to a filter registered under a path in a PathMap, then hands that filter the
 * URL with the registered path cut off, so nested filters see paths relative to where they are
 * mounted.
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

import org.mivitec.util.PathMap;

public class PathMappedHTTPRequestFilter implements HTTPRequestFilter {

	protected PathMap map = new PathMap();
	
	public PathMappedHTTPRequestFilter() {
	}

	public void registerHandler(String pathPrefix, HTTPRequestHandler listener) {
		registerFilter(pathPrefix, new DefaultHTTPRequestFilter(listener));
	}

	public void registerFilter(String pathPrefix, HTTPRequestFilter filter) {
		map.put(pathPrefix, filter);
	}
	
	public void deregisterFilter(String pathPrefix) {
		map.remove(pathPrefix);
	}

	public HTTPRequestHandler findHandler(int httpMethod, String relativeURL, boolean isHTTP11, boolean https, InetAddress remoteAddr) throws IOException {
		HTTPRequestFilter filter = (HTTPRequestFilter) map.get(relativeURL);
		if (filter == null)
			return null;
		
		String filtPath = map.pathOf(filter);
		// E.g. a filter registered as "/files" that receives "/files/a.txt" is asked about
		// "/a.txt".
		String newURL = relativeURL.substring(filtPath.length());
		return filter.findHandler(httpMethod, newURL, isHTTP11, https, remoteAddr);
	}
}
