package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;

/**
 * A request handler services a <code>HTTPRequest</code> through a
 * <code>HTTPResponse</code>. A handler must fill out the response and
 * any headers in the response object.
 */
public interface HTTPRequestHandler {
	/**
	 * addr is passed alongside the request. Any IOException raised while writing the response goes
	 * to the caller.
	 */
	public void handleRequest(InetAddress addr, HTTPRequest request,
		HTTPResponse response) throws IOException;
}
