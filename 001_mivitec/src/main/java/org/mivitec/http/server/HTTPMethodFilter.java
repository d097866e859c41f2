package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

import org.mivitec.http.HTTPRequestHeaders;

/**
 * all resources must match their respective filters
 * throws an IOException if any filter throws an IOException
 * or the method is not GET, POST or HEAD
 */
public class HTTPMethodFilter implements HTTPRequestFilter {
	/**
	 * One filter per method. A filter must be non-null for its method to be served.
	 */
	protected HTTPRequestFilter postFilter,getFilter,headFilter;

	public HTTPMethodFilter(
			HTTPRequestFilter headFilter,
			HTTPRequestFilter getFilter,
			HTTPRequestFilter postFilter){
		super();
		this.postFilter = postFilter;
		this.getFilter = getFilter;
		this.headFilter = headFilter;
	}

	/**
	 * Only POST, GET and HEAD are dispatched, and any other method throws IOException instead of
	 * returning a handler.
	 */
	public HTTPRequestHandler findHandler(int method, String resourcePath,
			boolean isHTTP11, boolean isSecure, InetAddress source) throws IOException{
		if (method == HTTPRequestHeaders.POST)
			return postFilter.findHandler(method, resourcePath,
					isHTTP11, isSecure, source);
		else if (method == HTTPRequestHeaders.GET)
			return getFilter.findHandler(method, resourcePath,
					isHTTP11, isSecure, source);
		else if (method == HTTPRequestHeaders.HEAD)
			return headFilter.findHandler(method, resourcePath,
					isHTTP11, isSecure, source);
		else throw new IOException("HTTP method not supported");
	}



}
