package org.mivitec.http;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/** Allow for multiple context paths within a single HTTPServer.
 * 
 * The context paths are matched longest first. 
 */
public class PathMappedHTTPRequestHandler implements HTTPRequestHandler {

    /** The sorted context path list. */
    private String[] pathList = new String[0];

    /** A map of context paths -> request handlers. */
    private HashMap filterIndex = new HashMap();


    /** Register a new handler with a context path. A handler already registered with the same path is replaced.
     * @param contextPath the context path (which is usually a the path portion of a URL). Such as "/pub/documents" (all data
     * under this URL path is affected) or "/jnlp/upgrade.jsp" to match an exact page.
     *  @param requestHandler the handler to invoke when a request that starts with the given contextPath is found
     */
    public void registerHandler(String contextPath, HTTPRequestHandler requestHandler) {
        // Registering rebuilds the sorted array. A path already present is replaced, not
        // duplicated.
        filterIndex.put(contextPath, requestHandler);
        pathList = new String[filterIndex.size()];
        filterIndex.keySet().toArray(pathList);
        // A lexicographic sort places every prefix before its extensions, such as "/test/http"
        // before "/test/http/files/greg".
        Arrays.sort(pathList);
    }

    /** Handle a request. First look for contexts that best match the request URL, then dispatch the request.
     * 
     * For example, if the context paths are "/test/http", "/test/http/files/greg", and "/", the path "/test/http"
     *  will be use to dispatch to the first filter, "/test/http/files/greg/999" will be routed to the second
     *  filter and any remaining paths (such as "/something/else") will be routed to the third filter.
     */
    public boolean handleRequest(String path, HTTPInputStream in, HTTPOutputStream out) throws IOException {

        String bestPath = null;
        HTTPRequestHandler filter = null;

        // Scanning from the end hits the longest matching prefix first, since among prefixes of
        // one path the longer is lexicographically greater.
        for (int i = pathList.length - 1; i >= 0; i--) {
            // This is a plain string prefix match, so "/test/httpx" also matches "/test/http".
            if (path.startsWith(pathList[i])) {
                filter = (HTTPRequestHandler) filterIndex.get(pathList[i]);
                // The handler gets the remainder. For example, "/test/http/files/greg/999" under
                // "/test/http/files/greg" becomes "/999".
                bestPath = path.substring(pathList[i].length());
                break;
            }
        }
        // With no matching context, such as when "/" is not registered, the request is declined.
        if (filter == null) {
            return false;
        }
        return filter.handleRequest(bestPath, in, out);
    }

}
