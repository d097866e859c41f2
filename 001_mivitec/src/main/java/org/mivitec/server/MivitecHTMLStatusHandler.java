package org.mivitec.server;

import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.server.DynamicPageHandler;

/**
 * Serves up the HTML page you see when you connect to the Mivitec server.
 *
 */
public class MivitecHTMLStatusHandler extends DynamicPageHandler
{
  
  /** Date formatter. */
  private DateFormat DF = new SimpleDateFormat("HH:mm:ss dd/MM/yy", DateFormatSymbols.getInstance(Locale.US));
  
  /** Should IP addresses be shown? */
  private boolean showIPAddresses;
  
  /** Should host names be resolved and shown? */
  private boolean showHostNames;
  
  /** Set of remaining active clients - check to avoid duplicates. */
  private Set remainingActiveClients;
  
  /**
   * Constructs the handler using the client list resource as the host page.
   * @param showIPAddresses true if IP addresses should be shown.
   * @param showHostNames is true if host names should be resolved and shown.
   */
  public MivitecHTMLStatusHandler(boolean showIPAddresses,
                                 boolean showHostNames) throws IOException
  {
    super("resources/ClientList.html");
    this.showIPAddresses = showIPAddresses;
    this.showHostNames = showHostNames;
    setDefaultValueFor("mivitecServer", MivitecServer.getMivitecServerDomainName());
    // Taken once here: clients active within the last 300000 ms (5 minutes). This handler only
    // ever removes entries from it, never adds them.
    remainingActiveClients = MivitecServer.getClientRegistry().getAllActiveClientInfo(300000);
  }
    
  /**
   * Format the size to Kb, Mb. Gb, or Tb (whatever is smallest but greater than zero).
   */
  protected String formatDataSize(long size)
  {
    // Truncates rather than rounds: 1536 gives "1Kb" and 1048575 gives "1023Kb". Sizes under 1024
    // have no unit, and Tb has no upper bound.
    if (size < 1024) return String.valueOf(size);
    long kb = size / 1024;
    if (kb < 1024) return kb + "Kb";
    long mb = kb / 1024;
    if (mb < 1024) return mb + "Mb";
    long gb = mb / 1024;
    if (gb < 1024) return gb + "Gb";
    long tb = gb / 1024;
    return tb + "Tb";
  }

  /**
   * Encodes the given value as HTML text, usable in element content and quoted attributes.
   */
  private static String escapeHTML(Object value)
  {
    // A null value becomes the text "null". Both quote characters are escaped so the result can
    // sit inside the single-quoted attributes used below.
    String text = String.valueOf(value);
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
  
  /**
   * Appends new client info line.
   * @param buff to append to.
   * @param info of client.
   * @param address is the instantaneous IP address.
   * @param colour is the colour of the line (green - online, orange - allocated but offline, red - not connected but recently active).
   * @param lastActive is the time the client was last active.
   */
  private void appendClientInfoLine(StringBuffer buff, ClientRegistry.ClientInfo info, InetAddress address, String colour, long lastActive)
  {
    String alias = escapeHTML(info.getAlias());
    buff.append("<tr link='" + alias + "'>");
    if (!showIPAddresses && !showHostNames)
      buff.append("<td><a href='" + alias + "'>" + alias + "</a></td>");
    else
    {
      String hostname = "Not Connected";
      if (address != null)
      {
        // The host name wins over the IP address when both flags are set. getCanonicalHostName may
        // do a reverse DNS lookup for each row on every refresh.
        if (showHostNames)
          hostname = address.getCanonicalHostName();
        else if (showIPAddresses)
          hostname = address.getHostAddress();
      }
      buff.append("<td><a href='" + alias + "'>" + alias + 
        " (" + escapeHTML(hostname) + ")</a></td>");
    }
    // DateFormat.format accepts a Number and treats it as epoch milliseconds.
    buff.append("<td style='color:" + colour + "'>" + DF.format(lastActive) + "</td>");
    buff.append("<td>" + escapeHTML(info.getProperty("osName")) + "</td>");
    buff.append("<td>" + escapeHTML(info.getProperty("osArchitecture")) + "</td>");
    buff.append("<td>" + escapeHTML(info.getProperty("numberOfCores")) + "</td>");
    buff.append("<td>" + escapeHTML(info.getProperty("maxHeap")) + "</td>");
    buff.append("<td>" + formatDataSize(info.getUploadBytes()) + "/" +
                formatDataSize(info.getDownloadBytes()) + "</td>");
    buff.append("</tr>\n");
  }

  /**
   * Called on each page refresh to update the client list.
   * @param map is the map containing variables for replacement (like #NAME#)
   * @param requestHeaders is the original request headers.
   */
  protected void checkVariables(Map map, HTTPRequestHeaders requestHeaders)
  {
    // Generate the client list.
    StringBuffer buff = new StringBuffer();
    MivitecClientFilter.ClientHandler[] handlers = MivitecServer.getClientFilter().getClientList();
    for (int i = 0; i < handlers.length; i++)
    {
      MivitecClientFilter.ClientHandler handler = handlers[i];
      if (handler.isAllocated())
      {
        ClientRegistry.ClientInfo info = handler.getClientInfo();
        if (info != null)
        {
          // Clients with a live handler are dropped from the remaining set so they are not listed
          // twice. Once dropped, they never come back into it.
          if (remainingActiveClients.size() > 0)
          {
            // Removal and iteration both hold the set's own monitor, so they do not interleave.
            synchronized(remainingActiveClients)
            {
              remainingActiveClients.remove(info);
            }
          }
          String colour = "green";
          if (!handler.online())
            colour = "orange";
          appendClientInfoLine(buff, info, handler.getClientAddress(), colour, handler.lastActive);
        }
      }
    }
    
    // Add all other active clients if any remain.
    if (remainingActiveClients.size() > 0)
    {
      synchronized(remainingActiveClients)
      {
        long now = System.currentTimeMillis();
        Iterator it = remainingActiveClients.iterator();
        while (it.hasNext())
        {
          ClientRegistry.ClientInfo info = (ClientRegistry.ClientInfo) it.next();
          // 20 * 60000 = 1200000 ms, i.e. 20 minutes. Older entries are removed from the set for
          // good.
          if (info.getLastActive() < (now - (20 * 60000)))
          {
            it.remove();  // too old to display anymore - delete.
            continue;
          }
          // Red rows have no address, so they read "Not Connected" when addresses or names are
          // shown.
          appendClientInfoLine(buff, info, null, "red", info.getLastActive());
        }
      }
    }
    
    // Update map.
    map.put("clientList", buff);
    map.put("message", "Updated " + new Date());
  }
  
}
