/*
 * Wraps another request filter and prints each request's URL, HTTP/1.1 flag, secure flag and
 * remote address to standard output before delegating the lookup.
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Debugging wrapper of HTTPRequestFilter.
 */
public class DebugHTTPFilter implements HTTPRequestFilter{

	protected HTTPRequestFilter filter;
	
	public DebugHTTPFilter(HTTPRequestFilter filter){
		this.filter=filter;
	}
	
	public HTTPRequestHandler findHandler(int httpMethod, String relativeURL, boolean http11, boolean secure, InetAddress remoteAddress) throws IOException {
		System.out.println("DBGF: "+relativeURL+"   HTTP11="+http11+"  Secure="+secure+"  from "+remoteAddress);
		// Whatever the wrapped filter returns is passed back unchanged.
		return filter.findHandler(httpMethod, relativeURL, http11, secure, remoteAddress);
	}

}
