/*
 * Answers every request with a preset set of response headers and an optional fixed body. The
 * factories build common status responses. createDefaultContents supplies a short HTML body for
 * 303 and 503 and null otherwise, and a null body means only the headers are sent.
 */
package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;

import org.mivitec.http.HTTPHeaders;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

public class FixedResponseHandler extends AbstractHTTPRequestHandler {
	/**
	 * Null means every request receives headers only.
	 */
	protected byte[] htmlContents;
	protected HTTPResponseHeaders fixedResponseHeaders;

	public FixedResponseHandler(){
	}

	public FixedResponseHandler(HTTPResponseHeaders fixedResponseHeaders){
		this(fixedResponseHeaders, createDefaultContents(fixedResponseHeaders));
	}

	public FixedResponseHandler(
			HTTPResponseHeaders fixedResponseHeaders,
			byte[] htmlContents) {
		super();
		this.htmlContents = htmlContents;
		this.fixedResponseHeaders = fixedResponseHeaders;
	}

	public static byte[] createDefaultContents(HTTPResponseHeaders responseHeaders){
		// Falls back to "/" when no Location header is set. The text is encoded as ASCII.
		if (responseHeaders.getResponseCode() == HTTPResponseHeaders.HTTP_SEE_OTHER){
			String contents = "<HTML><BODY><a href=\"" +
				responseHeaders.getHeaderValue("Location","/");
			contents += "\">Resource Moved Here</a></BODY></HTML>";
			return contents.getBytes(HTTPHeaders.ASCII);
		}
		else if (responseHeaders.getResponseCode() == HTTPResponseHeaders.HTTP_SERVICE_UNAVAILABLE){
			String contents = "<HTML>Service Currently Unavailable</HTML>";
			return contents.getBytes(HTTPHeaders.ASCII);
		}
		else return null;
	}


	public void handleRequest(InetAddress addr, HTTPRequest request, HTTPResponse response)
		throws IOException {
		// HTTP/1.0 clients get the headers converted after the copy.
		response.getHeaders().copyFrom(fixedResponseHeaders);
		if (!request.getHeaders().isHTTP11())
			response.getHeaders().convertToHTTP10();
		// HEAD requests and handlers without a body send headers only.
		if (request.getHeaders().isHead() || htmlContents == null){
			response.sendResponseHeaders();
		}
		else{
			// The length comes from the actual body bytes.
			response.getHeaders().
				addHeader("Content-Length",
						String.valueOf(htmlContents.length));
			response.sendResponse(htmlContents);
		}
	}

	/**
	 * The 404 and 504 factories get a null body from createDefaultContents, so they send headers
	 * only.
	 */
	public static FixedResponseHandler createPageNotFoundHandler(){
		HTTPResponseHeaders r = new HTTPResponseHeaders();
		r.configure(HTTPResponseHeaders.HTTP_NOT_FOUND,"Not Found");
		r.addHeader("Content-Length","0");
		return new FixedResponseHandler(r);
	}

	public static FixedResponseHandler createGatewayTimeoutHandler(){
		HTTPResponseHeaders r = new HTTPResponseHeaders();
		r.configure(HTTPResponseHeaders.HTTP_GATEWAY_TIMEOUT,"Gateway Timeout");
		r.addHeader("Content-Length","0");
		return new FixedResponseHandler(r);
	}

	public static FixedResponseHandler createServiceUnavailable(){
		HTTPResponseHeaders r = new HTTPResponseHeaders();
		r.configure(HTTPResponseHeaders.HTTP_SERVICE_UNAVAILABLE,
				"Service Unavailable");
		r.addHeader("Content-Length","0");
		// Asks clients to retry after 60 seconds. The body is the short unavailable page from
		// createDefaultContents.
		r.addHeader("Retry-After","60");
		return new FixedResponseHandler(r);
	}


	/**
	 * The body is the link page only if configureAsRedirect sets the 303 code.
	 */
	public static FixedResponseHandler createRedirectHandler(String url){
		HTTPResponseHeaders responseHeaders = new HTTPResponseHeaders();
		responseHeaders.configureAsRedirect(url);
		return new FixedResponseHandler(responseHeaders);
	}


}
