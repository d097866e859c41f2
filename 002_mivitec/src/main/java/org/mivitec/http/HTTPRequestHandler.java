package org.mivitec.http;

import java.io.IOException;

/**
 * Implemented to handle HTTP requests.
 */
public interface HTTPRequestHandler
{
    /**
     * Called to handle an HTTP request.
     * @param uri the URI of the request.
     * @param in interface to HTTP request
     * @param out interface to HTTP response
     * @return true iff request has been handled.
     * @throw IOException if request handler had a write failure
     * (eg client dropped connection)
     */
    boolean handleRequest(String uri, HTTPInputStream in,
            HTTPOutputStream out) throws IOException;
}
