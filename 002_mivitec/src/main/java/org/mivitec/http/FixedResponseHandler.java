/*
 * Answers every request with the same preset status code, reason message, optional extra headers
 * and optional body, whatever the path. The shorter constructors chain to the four-argument one,
 * deriving the body through createDefaultContents. handleRequest copies the fixed headers onto the
 * response, downgrades to HTTP/1.0 for non-1.1 requests, and omits the body for HEAD. Static
 * factories build 404, 504, 503 and 303 handlers.
 */
package org.mivitec.http;

import java.io.IOException;

public class FixedResponseHandler implements HTTPRequestHandler {
	protected int 			responseCode;
	protected String 		message;
	protected byte[] 		htmlContents;
	protected HTTPHeaders 	fixedResponseHeaders;
	
	public FixedResponseHandler (int responseCode, String message) {
		this (responseCode, message, null);
	}
	
	public FixedResponseHandler (int responseCode, String message, HTTPHeaders headers) {
		// The body is null unless the code is 303 with headers given, or 503.
		this (responseCode, message, headers, createDefaultContents(responseCode, headers));
	}
	
	public FixedResponseHandler (int responseCode, String message, HTTPHeaders fixedResponseHeaders, byte[] htmlContents) {
		this.responseCode = responseCode;
		this.message = message;
		this.htmlContents = htmlContents;
		this .fixedResponseHeaders = fixedResponseHeaders;
	}
	
	public static byte[] createDefaultContents (int responseCode, HTTPHeaders headers) {
		// Without headers there is no Location to link to, so a 303 gets no body; an absent
		// Location header falls back to "/".
		if (responseCode == HTTPOutputStream.HTTP_SEE_OTHER && headers != null) {
			String html = "<HTML><BODY><a href=\"";
			html += headers.getHeader("Location", "/");
			html += "\">Resource Moved Here</a></BODY></HTML>";
			return html.getBytes(HTTPUtils.ASCII);
		} else if (responseCode == HTTPOutputStream.HTTP_SERVICE_UNAVAILABLE) {
			return "<HTML>Service Currently Unavailable</HTML>".getBytes(HTTPUtils.ASCII);
		}
		// A null body makes handleRequest send headers only.
		return null;
	}
	
	
	public boolean handleRequest (String path, HTTPInputStream request, HTTPOutputStream response) throws IOException{
		response.configure(responseCode, message);
		
		if (fixedResponseHeaders != null) {
			String [] headerKeys = fixedResponseHeaders.getHeaderKeys();
			// Headers are copied on each call, so every response gets them and a same-named key
			// takes the fixed value.
			for (int i = 0; i < headerKeys.length; i++) {
				String header = fixedResponseHeaders.getHeader(headerKeys[i]);
		        response.getHeaders().setHeader(headerKeys[i], header);
			}
		}
		
        if (!request.isHTTP11())
           	response.convertToHTTP10();

        if (request.isHead()) {
        	// HEAD still announces the body's length but sends no body bytes.
        	if (htmlContents == null)
        		response.sendHeaders();
        	else
        		response.sendHeaders(htmlContents.length);
        } else {
            if (htmlContents == null)
        		response.sendHeaders();
        	else
            	response.sendContent(htmlContents);
        }

        // Returns true for every request that does not throw.
        return true;
	}
	
	
	public static FixedResponseHandler createPageNotFoundHandler() {
		return new FixedResponseHandler (HTTPOutputStream.HTTP_NOT_FOUND, "Not Found");
	}
	
	public static FixedResponseHandler createGatewayTimeoutHandler() {
		return new FixedResponseHandler (HTTPOutputStream.HTTP_GATEWAY_TIMEOUT, "Gateway Timeout");
	}
	
	public static FixedResponseHandler createServiceUnavailable () {
		HTTPHeaders headers = new HTTPHeaders();
		// Under HTTP, Retry-After 60 asks clients to wait sixty seconds.
		headers.setHeader("Retry-After", "60");
		return new FixedResponseHandler (HTTPOutputStream.HTTP_SERVICE_UNAVAILABLE, "Service Unavailable", headers);
	}
	
	public static FixedResponseHandler createRedirectHandler (String location) {
		HTTPHeaders headers = new HTTPHeaders();
		headers.setHeader("Location", location);
		// The 303 body is a link to the same location, built by createDefaultContents.
		return new FixedResponseHandler (HTTPOutputStream.HTTP_SEE_OTHER, "See Other", headers);
	}
}
