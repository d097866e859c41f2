package org.mivitec.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A web server: each request read from a connection is passed to the top
 * request handler; a request no handler takes is answered 404.
 */
public class HTTPServer extends Server
{
    private HTTPRequestHandler top;

    public HTTPServer(HTTPRequestHandler top)
    {
        this.top = top;
    }

    protected boolean handleSocketStreams(InetAddress address, boolean secure,
            InputStream in, OutputStream out) throws IOException
    {
        HTTPInputStream req = new HTTPInputStream(in);
        // False ends the connection loop in Server.
        if(!req.readHeaders())
            return false;

        HTTPOutputStream resp = new HTTPOutputStream(secure, address, out);
        resp.setResponseToHeadRequest(req.isHead());
        // 100 Continue goes only to HTTP/1.1 clients that asked for it, before the handler reads
        // the body.
        if(req.isHTTP11() && req.expectsContinue())
            resp.sendContinueResponse();

        // the path relative to the server, still %-encoded
        String path = req.getRelativeURL();
        if(path == null) return false;
        // Query and fragment are cut off: "/a/b?x=1#y" becomes "/a/b".
        int q = path.indexOf('?');
        if(q >= 0) path = path.substring(0, q);
        q = path.indexOf('#');
        if(q >= 0) path = path.substring(0, q);

        try {
            if(!top.handleRequest(path, req, resp) && !resp.headersSent()) {
                resp.configureAsNotFound();
                resp.sendHeaders();
            }
        } catch(RuntimeException e) {
            // Once the headers are out a 500 can no longer be sent, so the exception goes on and
            // Server closes the connection.
            if(resp.headersSent()) throw e;
            connectionError(address, secure, e);
            resp.configureAsServerError();
            resp.sendHeaders();
        }
        resp.close();
        out.flush();
        // Runs after the response is flushed, so the next request on this connection starts at its
        // request line.
        req.finish();
        // The connection is kept unless the client asked to close it.
        return !req.closeConnection();
    }
}
