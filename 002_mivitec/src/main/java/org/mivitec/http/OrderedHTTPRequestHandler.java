package org.mivitec.http;

import java.io.IOException;

/** A convinience implementation that tries to handle a request by delegating processing to one
 * of the handlers passed in the constructor in the order they were presented until one of the
 * request handlers returns true.
*/
public class OrderedHTTPRequestHandler implements HTTPRequestHandler {

    /** The array of request handlers. */
    protected HTTPRequestHandler handlers[];
    
    /** Create the HTTPRequestHandler from the passed array. */
    public OrderedHTTPRequestHandler(HTTPRequestHandler handlers[]) {
        // The array is kept by reference, so later changes to it affect dispatch.
        this.handlers = handlers;
    }

    /** Handle a request by delegating processing to one of the handlers passed in the constructor
     * in the order they were presented until one of the request handlers returns true.
     */
    public boolean handleRequest(String path, HTTPInputStream in, HTTPOutputStream out) throws IOException {
        // The first handler returning true stops the scan. Each handler receives the same
        // unchanged path. If all return false, the result is false.
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].handleRequest(path, in, out)) {
                return true;
            }
        }
        return false;
    }
}
