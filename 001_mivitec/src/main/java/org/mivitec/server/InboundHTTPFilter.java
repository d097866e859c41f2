package org.mivitec.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.server.FixedResponseHandler;
import org.mivitec.http.server.HTTPRequestFilter;
import org.mivitec.http.server.HTTPRequestHandler;

/**
 * Directs the request to an inbound connection handler.
 *
 */
public class InboundHTTPFilter implements HTTPRequestFilter
{
  
  /** Time out to wait for inbound client connection. (10 seconds). */
  public static final int INBOUND_ACCEPT_TIMEOUT = 10000;
  
  /** The responder used if no inbound connection requested. */
  private FixedResponseHandler notFound = FixedResponseHandler.createPageNotFoundHandler();


  /**
   * Constructor of HTTP filter listening to incoming requests from
   * Internet browsers.
   */
  public InboundHTTPFilter()
  {
  }

  /**
   * Filters requests from Internet browsers for inbound HTTP connections.
   * @param requestPath is the requested path, starting with the client alias.
   * @param http11 is true if the request is HTTP 1.1.
   * @param secure is true if the incoming request is secure.
   * @param originatingAddress is the originating client's IP address.
   * @return a request handler object, or the not found handler if the client
   *         is unknown or the firewall blocks the request.
   */
  public HTTPRequestHandler findHandler(
    int method,
    String requestPath,
    boolean http11,
    boolean secure,
    InetAddress originatingAddress)
    throws IOException
  {
    
    // This is used to send a request to an inbound HTTP connection managed by
    // a Mivitec client returning HTTP.

    // See if this request is associated with an inbound connection request.
    String targetClient;
    String url;
    // The path is "alias/rest", with the query string removed first. "bob/index.html?x=1" gives
    // alias "bob" and url "/index.html".
    targetClient = HTTPRequestHeaders.stripQueryString(requestPath);
    url = "/";
        
    // See if the destination is within our control.
    int urlStart = targetClient.indexOf("/");
    // Only a slash after the first character splits the path. "bob" and "/bob" both stay whole as
    // the alias, with url "/".
    if (urlStart > 0)
    {
      url = targetClient.substring(urlStart);
      targetClient = targetClient.substring(0, urlStart);
    }
    
    ClientRegistry.ClientInfo forwardClient =
      MivitecServer.getClientRegistry().
        getClientInfoByAlias(targetClient);
    // Unknown aliases and firewall blocks both return the same not-found page, so the browser sees
    // no difference between them.
    if (forwardClient == null)
    {
      // The path is URL-encoded before logging, and the registry's placeholder alias is used
      // because no client matched.
      MivitecServer.logMessage(ClientRegistry.getUnknownClientAlias(),
                              "CLIENT_UNKNOWN",
                              originatingAddress,
                              URLEncoder.encode(requestPath));
      return notFound;
    }
    
    // Check firewall does not block this.
    if (!MivitecServer.getFirewall().
        allowIncomingHTTP(originatingAddress))
    {
      MivitecServer.logMessage(forwardClient.getAlias(),
                              "INBOUND_HTTP_BLOCKED",
                              originatingAddress,
                              URLEncoder.encode(requestPath));
      return notFound;
    }
    
    // Pass the request handling off.
    MivitecServer.getClientFilter().setClientHandlerActive(forwardClient);
    return new InboundHTTPHandler(url,
                                 forwardClient);
  }
  
  /**
   * Bound to one request's relative path and client. It hands the work to the client filter with
   * INBOUND_ACCEPT_TIMEOUT (10 seconds).
   */
  class InboundHTTPHandler implements HTTPRequestHandler
    {
      
      String relativePath;
      
      ClientRegistry.ClientInfo info;
      
      InboundHTTPHandler(String relativePath, ClientRegistry.ClientInfo info)
      {
        this.relativePath = relativePath;
        this.info = info;
      }
      
      public void handleRequest(
                                InetAddress address,
                                HTTPRequest request,
                                HTTPResponse response)
      throws IOException
      {
        MivitecServer.getClientFilter().
          handleInboundHTTPRequest(relativePath, info,
                                   INBOUND_ACCEPT_TIMEOUT,
                                   address,
                                   request,
                                   response);
      }
    }
  
  
}
