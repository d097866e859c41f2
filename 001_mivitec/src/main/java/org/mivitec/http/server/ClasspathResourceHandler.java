package org.mivitec.http.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;

/**
 * Request Handler to serve resources from the system classpath. All resources
 * are cached up to 1 day of caching.
 *
 */
public class ClasspathResourceHandler extends AbstractHTTPRequestHandler{

	/**
	 * Maps full resource names to their bytes. Entries are never removed, and only resources that
	 * were found are stored, so missing ones are looked up again each time.
	 */
	private HashMap cache;
	private String pathHead;
	private String resourcePrefix;
	
	/**
	 * Initialize the handler so it serves requests on path "/". The whole
	 * content of the system classpath will be available for serving.
	 */
	public ClasspathResourceHandler() throws IOException{
		this("/", "");
	}
	
	/**
	 * Initialize the handler so it serves requests on the specified path.
	 */
	public ClasspathResourceHandler(String pathHead, String resourcePrefix) throws IOException{
		this.pathHead=pathHead;
		this.resourcePrefix=resourcePrefix;
		this.cache=new HashMap();
	}

	/**
	 * Handled recognized requests. For others it returns HTTP_NOT_FOUND.
	 */
	public void handleRequest(InetAddress remoteAddress, HTTPRequest req, HTTPResponse resp) throws IOException{
		String rurl = req.getHeaders().getRelativeURL();
		if (!rurl.startsWith(pathHead)){
			resp.getHeaders().configureAsNotFound();
			resp.sendResponseHeaders();
			return;
		}
		String rfile = rurl.substring(pathHead.length());
		// The query string is stripped after the head is removed, so "?x" never becomes part of
		// the resource name.
		rfile= HTTPRequestHeaders.stripQueryString(rfile);
		// This check runs before resourcePrefix is prepended, so ".." is measured from the prefix.
		if (!staysBelowPrefix(rfile)){
			resp.getHeaders().configureAsNotFound();
			resp.sendResponseHeaders();
			return;
		}
		rfile= resourcePrefix + rfile;
		byte[] data;
		// Lookup and load share one lock, so a resource is loaded once, but other requests wait
		// while it loads.
		synchronized (cache) {
			data = (byte[])cache.get( rfile );
			if (data==null){
				data = loadDataFromResource(rfile);
				if (data!=null) cache.put(rfile, data);
			}
		}
		HTTPResponseHeaders h = resp.getHeaders();
		if (data==null){
			h.configureAsNotFound();
			resp.sendResponseHeaders();
		}else{
			h.configureAsOK();
			// 24*60*60 = 86400 seconds, one day.
			h.configureCacheControlHeaders(data, 24*60*60);
			h.guessAndSetContentType(rfile);
			if (req.getHeaders().isHead()){
				// HEAD gets the length header but no body.
				h.addContentLengthHeaders(data.length, false);
				resp.sendResponseHeaders();
			}else resp.sendResponse(data);
		}
	}

	/**
	 * Checks that the relative resource path never climbs above its starting point.
	 */
	private static boolean staysBelowPrefix(String path){
		// Empty and "." segments are ignored. Here "a/../b" passes, while "../a" and "a/../../b"
		// fail once the depth goes below zero.
		String[] parts = path.replace('\\', '/').split("/");
		int depth = 0;
		for(int i=0; i<parts.length; i++){
			String p = parts[i];
			if (p.length()==0 || p.equals(".")) continue;
			if (p.equals("..")){
				depth--;
				if (depth<0) return false;
			}else depth++;
		}
		return true;
	}
}
