package org.mivitec.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.mivitec.html.SimpleContent;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.server.AbstractHTTPRequestHandler;

/**
 * Handles client termination requests made to the Mivitec server.
 */
public class ClientTerminationHandler extends AbstractHTTPRequestHandler
{  
  /**
   * The thank-you page is rendered once, here, with the domain title filled in. Every request then
   * gets the same bytes, so the title cannot change after construction.
   */
  private byte[] responseHTML;

  /**
   * Creates a new client terminated handler.
   * @param htmlResourceName is the resources HTML file.
   * @param domainTitle is the domain name.
   */
  public ClientTerminationHandler(String htmlResourceName, String domainTitle)
    throws IOException
  {
    byte [] thankyouHTML = loadDataFromResource(htmlResourceName);
    SimpleContent content = new SimpleContent(new String(thankyouHTML));
    HashMap map = new HashMap();
    map.put("domainTitle", domainTitle);
    responseHTML = content.createContent(map);
  }
  
  /**
   * Handles an incoming request from an Internet browser.
   * @param address IP address
   * @param request the incoming HTTP request.
   * @param response the HTTP response data.
   * @throws IOException if an error occurs processing the data.
   */
  public void handleRequest(
    InetAddress address,
    HTTPRequest request,
    HTTPResponse response)
    throws IOException
  {
    HTTPRequestHeaders requestHeaders = request.getHeaders();
    requestHeaders.getRequestFile();
    Map parameterMap = requestHeaders.getQueryParameters();

    // Process request and send response.
    response.getHeaders().configureAsOK();
    response.getHeaders().configureHeadersToPreventCaching();
    // The "tk" query parameter carries the terminate key. If it is missing or matches no client,
    // nothing is flagged, but the same thank-you page is still sent.
    String clientKey = (String)parameterMap.get("tk");
    if (clientKey != null)
    {
      ClientRegistry.ClientInfo info = MivitecServer.getClientRegistry().getClientInfoByTerminateKey(clientKey);
      if (info != null)
        info.flagTerminated(clientKey);
    }
    response.sendResponse(responseHTML);
  }
}
