package org.mivitec.services;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mivitec.client.AbstractListeningService;
import org.mivitec.client.Container;
import org.mivitec.client.ServiceContainer;
import org.mivitec.html.SimpleContent;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;

/**
 * Service that lists all clients available from the server, and allows
 * the administrator to:
 *
 * <ul>
 * <li> view the console output of a client </li>
 * <li> add a new client </li>
 * <li> delete an existing client </li>
 * <li> reload or restart a client </li>
 * </ul>
 */
 
public class CommandService extends AbstractListeningService {
  /** Action parameter - value to reload the client */
  public static final String RELOAD = "reload";
  /** Action parameter - value to delete the client */
  public static final String DELETE = "delete";
  /** Name of parameter in query string that determines the action. */
  public static final String ACTION = "action";
  /** Action parameter - value to restart the client (if possible) */
  public static final String RESTART = "restart";
  /** Action parameter - value to view the console output */
  public static final String CONSOLE = "console";
  
  /** Action parameter - value to add the new client */
  public static final String CREATE = "create";
  /** Parameter for the name of a new client */
  public static final String NAME = "name";
  /** Parameter for status message */
  public static final String MESSAGE = "message";
  /** Parameter for location of new client */
  public static final String LOCATION = "location";
  /** Parameter for path to the client to reload/restart or delete */
  public static final String CLIENT_PATH = "clientPath";
  
  /** Default auto refresh time in milliseconds */
  public static final long DEFAULT_AUTOREFRESH = 24*60*60*1000;
  
  private HashMap passwords;
  
  /** Content that is used to display a list of ALL the active clients 
   * known by this command service.
   */
  protected SimpleContent listContent;
  /** Content that is used to display the console output from a single client. */
  protected SimpleContent consoleOutput;
  
  
  /**
  * Prepare to start listening for client commands, etc.
  */
  protected void prepareToListen() {
    passwords = new HashMap();
    log("Started command service");
    log("System Console: \n-------------\n" + getContainer().getRootConsoleOutput() + "\n\n-------------");
    try {
      // A missing template is logged and startup continues, leaving listContent as it was.
      listContent = new SimpleContent(new String(loadDataFromResource("resources/CommandService.html")));
    } catch (Exception e) {
      log("WARNING! Failed to load template HTML for command service", e);
    }
    try {
      // As above, a missing console template does not stop startup.
      consoleOutput = new SimpleContent(new String(loadDataFromResource("resources/ServiceConsole.html")));
    } catch (Exception e) {
      log("WARNING! Failed to load template HTML for console output", e);
    }
    // If we aren't gui based - check number of clients against the cores.
    if (!hasEnv("nogui") || hasEnv("isConsoleClient")) {
      // We are a UI based process - no check needed.
    } else {
      // We are a background process - is this a good idea?
      try {
        // A missing or non-numeric setting throws NumberFormatException, which the catch below
        // logs, and the process then keeps running.
        int numCores = Integer.parseInt(getEnv("numberOfCores"));
        int clientCount = Integer.parseInt(getEnv("clientCount"));
        // The count may equal the core count; only a strictly larger count stops the process.
        if (clientCount > numCores) {
          String err = "Too many background clients. (" + clientCount + " clients, " + numCores + " cores) System exit...";
          // Send to the console and the log
          log(err);
          System.out.println(err);
          // Waits 5 seconds (5*1000 ms) after printing before requesting exit.
          Thread.sleep(5*1000);
          requestSystemExit();
        }
      } catch (Exception e) {
        log("Error checking for client counts and cores", e);
        e.printStackTrace();
      }
    }
    // Ensure display is ready straight away, before the initial create.
    revalidateDisplay(true);
    // The NML content is read as a query string holding the name and location of a first client;
    // null or blank content means none is created.
    CharSequence location = getContainer().getNMLContent();
    if (location == null) return;
    String q = location.toString().trim();
    if (q.length() == 0) return;
    HashMap params = HTTPRequestHeaders.getQueryParameters(q);
    log("Parsing initial location from query string: " + params);
    try {
      // doCreate returns either the new name or an explanatory message, and both are simply logged
      // here.
      log(doCreate(params));
    } catch (Exception e) {
      log("Failed to create initial container", e);
    }
  }
  
  
  /** 
  * Hook method, invoked just before accepting an incoming connection.
  */
  protected void beforeAcceptConnection() {
    log("About to accept connection");
  }
  
  
  /**
  * Handle a create command (add a new child container).
  *
  * @return the name of the new container created, or a message if
  * the name/location pair is missing.
  */
  protected String doCreate(Map params) throws URISyntaxException {
    // Extract the basic details...
    String name = (String)params.get(NAME);
    String location = (String)params.get(LOCATION);
    // Check and go!
    if (location == null || name == null) {
      // A message is returned rather than an exception thrown, so callers cannot tell this apart
      // from a name.
      return "No initial name/location pair in parameters: " + params;
    }
    // new URI throws URISyntaxException for a malformed location, and then no child is added.
    getContainer().addChildContainer(name, new URI(location), null, null, DEFAULT_AUTOREFRESH);
    return name;
  }
   
 /**
  * Perform an action from the parameters supplied. Returns null if no
  * action specified, OK on success, or a string containing an error message otherwise.
  */
  protected String doAction(Map params) {
    ServiceContainer myContainer = getContainer();
    Object action = params.get(ACTION);
    // With no action there is nothing to do, and null tells the caller so.
    if (action == null) return null;
    String clientPath = (String)params.get(CLIENT_PATH);
    // A blank path is rejected before lookup.
    if (clientPath == null || clientPath.trim().length() == 0) return "No client path specified";
    Container child = myContainer.getContainerAtPath(clientPath);
    if (child == null) return "No client found at '" + clientPath + "'";
    // The service's own container may never be reloaded, restarted or deleted from here.
    if (child == myContainer) return "Cannot Reload/Refresh/Delete main container";
    // Now process the action
    if (RELOAD.equals(action)) {
      child.refresh(true);
    } else if (DELETE.equals(action)) {
      child.delete();
      passwords.remove(child);
    } else if (RESTART.equals(action)) {
      if (child instanceof ServiceContainer) {
        ((ServiceContainer)child).restart();
      } // else don't know how to restart...
    }
    // Unknown action values, and restart of a container that is not a ServiceContainer, also
    // report OK without doing anything.
    return "OK";
  }
  
  
  /**
  * Recursive loop that adds the details of the supplied container to the buffer.
  */
  protected void addContainerDetails(String host, StringBuffer result, Container theContainer) {
    
    URI location = theContainer.getLocation();
    // The ID of this service, not of the listed container, so every action link comes back to this
    // service.
    String id = getContainer().getID();
    String path = theContainer.getRelativePath();
    
    // Client path used in the action links: the part of the relative path
    // below this command service's container, starting with a slash.
    String clientPath = path.substring(getContainer().getRelativePath().length());
    // For example, with this service at "/root" and a child at "/root/a", the path "/a" is used.
    if (!clientPath.startsWith("/")) clientPath = "/" + clientPath;
    // The single-argument encode uses the platform default charset, so "/a" becomes "%2Fa".
    clientPath = URLEncoder.encode(clientPath);
    
    result.append ("<tr>");
    if (theContainer instanceof ServiceContainer) {
      result.append ("<td><a href='" + escapeHtml(getExternalAbsolutePath(host, theContainer.getAbsolutePath())) 
          + "'>" + escapeHtml(path) + "</a></td>"); 
    } else {
      result.append ("<td>" + escapeHtml(path) + "</td>");
    }
    // A Console link is offered for every row, the main container included.
    result.append ("<td><a href='" + id + "?" + ACTION + "=" + CONSOLE  + "&" + CLIENT_PATH + "=" + clientPath + "'>Console</a></td>");
    result.append ("<td>" + escapeHtml(String.valueOf(location)) + "</td>");
    if (theContainer != getContainer()) {
      // No actions are offered on the main container itself.
      result.append ("<td><a href='" + id + "?" + ACTION + "=" + RELOAD + "&" + CLIENT_PATH + "=" + clientPath + "'>Reload</a></td>");
      // Only service containers can be restarted
      if (theContainer instanceof ServiceContainer) {
        result.append ("<td><a href='" + id + "?" + ACTION + "=" + RESTART + "&" + CLIENT_PATH + "=" + clientPath + "'>Restart</a></td>");
      } else {
        result.append ("<td style='color: gray'>Restart</td>");
      }
      result.append ("<td><a href='" + id + "?" + ACTION + "=" + DELETE + "&" + CLIENT_PATH + "=" + clientPath + "'>Delete</a></td>");
    }
    result.append ("</tr>" + "\n");
    // Depth-first, so each container's row comes before those of its children.
    for (int i = 0; i < theContainer.childCount(); i++) {
      addContainerDetails(host, result, theContainer.getChildAt(i));
    }
  }
    
    
  /** 
  * Handle a console request by writing the client's console
  * output into the console content template.
  */
  protected void handleConsoleRequest(String host, Map params, HTTPResponse out) throws IOException {
    String console = "<< Unavailable >>";
    ServiceContainer myContainer = getContainer();
    String clientPath = (String)params.get(CLIENT_PATH);

    if (clientPath == null || clientPath.trim().length() == 0) {
      console = "<< No client path specified >>";
    } else {
      Container child = myContainer.getContainerAtPath(clientPath);
      if (child == null) {
        console = "<< No client found at '" + clientPath + "' >>";
      } else {
        // Replaces the default "Unavailable" text once a child is found.
        console = child.getConsoleOutput();
      }
    }
    // Cleanse - replace angle brackets with the HTML code equivalent.
    console = console.replace("<", "&lt;").replace(">", "&gt;");
    
    // Configure and display
    HashMap values = new HashMap();
    values.put("clientAlias", myContainer.getClientID());
    values.put("clientMain", getExternalAbsolutePath(host, myContainer.getAbsolutePath()));
    values.put("message", "Updated at " + new Date());
    values.put("consoleOutput", console);
    
    byte[] page = consoleOutput.createContent(values);
    out.getHeaders().configureAsOK();
    out.getHeaders().configureCacheControlHeaders(page, 0);
    out.sendResponse(page);
  }

  /** Escapes text written into the list page, in content and in quoted attributes. */
  private static String escapeHtml(String s) {
    // The ampersand is replaced first so that entities added by the later replacements are not
    // escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
  }

  private String getExternalAbsolutePath(String host, String absolutePath) {
    // Without a Host header, or for a non-http path, the path is returned unchanged.
    if (host == null || !absolutePath.startsWith("http://")) return absolutePath;
    int pos = absolutePath.indexOf("/", 7);
    if (pos < 0) return absolutePath;
    String path = absolutePath.substring(pos);
    return "http://" + host + path;
  }
  
  /**
  * Handle an incoming request.
  */
  public void handleConnection(InetAddress localAddress, HTTPRequest request, HTTPResponse out) throws IOException {
    out.getHeaders();
    // May be null, in which case links keep the container's own host.
    String host = request.getHeaders().getHeaderValue("host", null);
    String requestPath = request.getHeaders().getRequestURL();
    // Query strings are stripped so that only the path is compared below.
    requestPath = HTTPRequestHeaders.stripQueryString(requestPath);
    String myPath = getContainer().getAbsolutePath();
    log("Handle connection: " + requestPath);
    // Any request path that is not a suffix of this service's path is redirected to the service's
    // own page.
    if (!myPath.endsWith(requestPath)) {
      out.sendRedirectResponse(getExternalAbsolutePath(host, myPath));
      return;
    }    
    
    // Extract the query-string parameters.
    Map params = request.getHeaders().getQueryParameters();
    String action = (String)params.get(ACTION);    
    // See if we are being invoked to view the console.
    if (CONSOLE.equals(action)) {
      handleConsoleRequest(host, params, out);
      return;
    }
    // Or are we about to create a new immediate child container?
    if (CREATE.equals(action)) {
      String result = null;      
      try {
        String clientAlias = doCreate(params);
        // The outcome goes back as a message parameter on a redirect to the list page.
        result = myPath + "?" + HTTPRequestHeaders.createQueryString(MESSAGE, "Container " + clientAlias + " created");
      } catch (Exception e) {
        result = myPath +  "?" + HTTPRequestHeaders.createQueryString(MESSAGE, e.toString());
      }       
      out.sendRedirectResponse(getExternalAbsolutePath(host, result));
      return; 
    }
    // Or perhaps carry out a specific action.
    if (action != null) {
      String result = "OK";
      try {
        // Exceptions from the action become the message instead of failing the request.
        result = doAction(params);
      } catch (Exception e) {
        result = e.toString();
      }
      // And redirect to the list display with the result message
      out.sendRedirectResponse(getExternalAbsolutePath(host, myPath +  "?" + HTTPRequestHeaders.createQueryString(MESSAGE, result)));
      return;
    }   
    // Main entry... otherwise
    ServiceContainer myContainer = getContainer();
    // Configure and display
    HashMap values = new HashMap();
    values.put("clientAlias", myContainer.getClientID());
    values.put("clientMain", getExternalAbsolutePath(host, myContainer.getAbsolutePath()));
    // Check for messages and display if available
    String message = (String)params.get(MESSAGE);
    // Calculate list
      StringBuffer buffer = new StringBuffer();
      try {
        // If the walk fails, the rows built so far are still shown, with the error as the message.
        addContainerDetails(host, buffer, myContainer); // recursive invocation
      } catch (Exception e) {
        message = e.toString();
      }
      values.put("clientList", buffer);
    // Okay, finish off and display.
    if (message == null) message = "Ready";
    // The message comes from the query string, so angle brackets are replaced before it is
    // inserted into the page.
    values.put("message", message.replace("<", "&lt;").replace(">", "&gt;"));
    byte[] page = listContent.createContent(values);
    out.getHeaders().configureAsOK();
    out.getHeaders().configureCacheControlHeaders(page, 0);
    out.sendResponse(page);
  }
  
  
  /**
   * Always permits the request.
   */
  public boolean allowedToRequestSystemExit(Container child) {
    // For now - just accept everything
    return true;
  }
  /**
   * Always permits the request.
   */
  public boolean allowedToRequestClientRestart(Container child) {
    // For now - just accept everything
    return true;
  }
}
