package org.mivitec.http;

import java.io.IOException;

/** A static URL request filter for use in the Server class. Given a particular path, if the client
 * requests a file at that location, the request is delegated to this filter. This can be used to serve
 * a single filter at a particular path.
*/
public class StaticURLFilter implements HTTPRequestHandler {

    /** A flag indicating if only a prefix of the requested path has to match the urlPath. */
    protected boolean partial;

    /** The HTTP path to filter.  */
    protected String urlPath;

    /** The filter to call when a request has matched the urlPath. */
    protected HTTPRequestHandler handler;


    /** Handle all request that coming into an exact URL path.
     * @param urlPath the URL path to match.
    * @param handler the handler to call when a request matches the urlPath.
    */
    public StaticURLFilter(String urlPath, HTTPRequestHandler handler) {
        // Exact match only. The handler then receives "" as its path.
        this(urlPath, false, handler);
    }

    /** Handle requests with the specified filtering property.
     * @param urlPath the URL path to match.
     * @param partial if true, only match prefix of a given path. Useful for serving up a static directory.
    * @param handler the handler to call when a request matches the urlPath.
    * The path given to the handler is the original path with the urlPath removed from the beginning.
    */
    public StaticURLFilter(String urlPath, boolean partial, HTTPRequestHandler handler) {
        this.urlPath = urlPath;
        this.partial = partial;
        this.handler = handler;
    }

    /** Prefilter requests to the actual handler.
     * If the requested path matches the handler's urlPath, the request is handled by that filter. Otherwise, 
     * the next handler
     * gets a chance to handle the request.*/
    public boolean handleRequest(String path, HTTPInputStream in, HTTPOutputStream out) throws IOException {
        // Partial mode is a string prefix test, so "/doc" also matches "/docs/x".
        if ((partial && path.startsWith(urlPath)) || (!partial && path.equals(urlPath))) {
            // The handler sees the path with urlPath removed. For example, "/docs/x" under "/doc"
            // passes "s/x".
            return handler.handleRequest(path.substring(this.urlPath.length()), in, out);
        } else {
            // Returning false lets an enclosing OrderedHTTPRequestHandler try the next handler.
            return false;
        }
    }
}
