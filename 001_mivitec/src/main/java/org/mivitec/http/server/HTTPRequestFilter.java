/*
 * Picks the handler for a request from its method, path, protocol version, security and source
 * address.
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

public interface HTTPRequestFilter{

	public HTTPRequestHandler findHandler(int method,
		String resourcePath,
		boolean isHTTP11,
		boolean isSecure,
		InetAddress source) throws IOException;

}
