/*
 * Routes every request to the one handler given at construction.
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

public class DefaultHTTPRequestFilter implements HTTPRequestFilter{

	protected HTTPRequestHandler handler;
	
	public DefaultHTTPRequestFilter(HTTPRequestHandler handler){
		this.handler=handler;
	}
	
	public HTTPRequestHandler findHandler(int httpMethod, String relativeURL, boolean http11, boolean secure, InetAddress remoteAddress)	throws IOException {
		// Method, URL, protocol, security and remote address are all ignored.
		return handler;
	}

}
