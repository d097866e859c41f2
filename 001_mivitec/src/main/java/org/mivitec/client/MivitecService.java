/*
 * Declares the callbacks a service plugged into a service container implements: a one-time init
 * with its container and a yield hook with a garbage-collect flag. It also has permission checks
 * that return booleans, and handlers that receive a remote address together with an HTTP request
 * and response pair.
 */
package org.mivitec.client;

import java.io.IOException;
import java.net.InetAddress;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPResponse;

public interface MivitecService {

   public void init(ServiceContainer container);

   public void yield(Container container, boolean garbageCollect);

   public boolean allowedToListen(ServiceContainer container);

   public boolean allowedToDisplayComponent(Container container);

   public boolean allowedToCreateFrame(Container container);

   public boolean allowedToRequestSystemExit(Container container);

   public boolean allowedToRequestClientRestart(Container container);

   public void handleConnection(InetAddress remote, HTTPRequest request, HTTPResponse response) throws IOException;

   /**
    * Takes the service's container as well as the connection, unlike handleConnection, and returns
    * a boolean alongside writing to the response.
    */
   public boolean filterConnection(ServiceContainer container, InetAddress remote, HTTPRequest request,
            HTTPResponse response) throws IOException;

}
