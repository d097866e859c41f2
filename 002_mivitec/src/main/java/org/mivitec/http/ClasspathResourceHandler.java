/*
 * Serves classpath resources over HTTP. A request URL path starting with pathHead has that prefix
 * swapped for resourcePrefix. The resulting resource is loaded via ResourceUtils and kept in an
 * unbounded map, then sent with a 24-hour cache time, or a not-found response is sent. Paths
 * outside pathHead return false.
 */
package org.mivitec.http;

import java.io.IOException;
import java.util.HashMap;

import org.mivitec.util.ResourceUtils;

/**
 * Simple handler which can be used to read resources on your classpath that need to be served over HTTP.
 */
public class ClasspathResourceHandler implements HTTPRequestHandler {

    public ClasspathResourceHandler() throws IOException {
        // Default maps a path such as "/a/b.css" to resource "a/b.css".
        this("/", "");
    }

    private HashMap cache;

    private String pathHead;

    private String resourcePrefix;

    public ClasspathResourceHandler(String pathHead, String resourcePrefix) throws IOException {
        this.pathHead = pathHead;
        this.resourcePrefix = resourcePrefix;
        cache = new HashMap();
    }

    public boolean handleRequest(String path, HTTPInputStream request, HTTPOutputStream response) throws IOException {
        String reqPath = HTTPUtils.getPath(request.getRequestURL());
        // Matches on the request URL's path, not the path argument.
        if (reqPath.startsWith(pathHead)) {
            // extract the token
            String toFind = reqPath.substring(pathHead.length());
            String toLoad = resourcePrefix + toFind;

            byte[] bytes = null;
            // The lock is held while loading, so concurrent misses are serialized.
            synchronized (cache) {
                bytes = (byte[])cache.get(toLoad);
                if (bytes == null) {
                    bytes = ResourceUtils.loadDataFromResource(toLoad);
                    // A missing resource is stored as null, which the next get treats as absent,
                    // so it is looked up again each time.
                    cache.put(toLoad, bytes);
                }
            }

            if (bytes== null) {
                response.configureAsNotFound();
                response.sendHeaders();
            } else {
                response.configureAsOK();
                response.configureCacheControl(bytes, 60 * 60 * 24/* 24hrs */);
                response.guessAndSetContentType(toLoad);
                // HEAD gets the length header but no body.
                if (request.isHead()) {
                    response.addContentLengthHeaders(bytes.length, false);
                    response.sendHeaders();
                } else {
                    response.sendContent(bytes);
                }
            }
            // True even for not-found, since a response was sent.
            return true;
        }
        return false;
    }



}
