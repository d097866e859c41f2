package org.mivitec.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Maintains the HTTP firewall configuration, and determines if a connection is allowed
 * based on the IP address and host name of the originating client.
 *
 */
public class Firewall implements Runnable
{
  
  /** The default firewall configuration file name (MivitecFirewall.txt). */
  public static final String DEFAULT_FIREWALL_FILE = "MivitecFirewall.txt";
  
  /**
   * Keywords compared against the first two space-separated words of a config line after
   * lowercasing. A line reads "<connect|clientip|incomingip> <allow|deny> <regex>".
   */
  public static final String CONNECT = "connect";
  public static final String CLIENT_IP = "clientip";
  public static final String INCOMING_IP = "incomingip";
  public static final String ALLOW = "allow";
  public static final String DENY = "deny";
  /** 
   * The firewall configuration file that must refer to a plain text file that contains allow and deny
   * rules for incoming ip addresses and connection destinations.
   */
  private File configFile;

  /** The last time the configuration file was modified since being loaded (in milliseconds). */
  private long lastModified;

  /** The host name and port number for the Mivitec server. */
  private String mivitecServerName;
  
  /** Should client reverse lookups be disabled preventing connectivity by IP address? */
  private boolean denyNumericIPAddresses;

  // Empty until a configuration has been loaded successfully.
  private volatile Pattern[] connectAllow = new Pattern[0];
  private volatile Pattern[] connectDeny = new Pattern[0];

  private volatile Pattern[] clientIPAllow = new Pattern[0];
  private volatile Pattern[] clientIPDeny = new Pattern[0];
  
  private volatile Pattern[] incomingIPAllow = new Pattern[0];
  private volatile Pattern[] incomingIPDeny = new Pattern[0];

  /**
   * Constructs the firewall setup using an empty server name.
   * @param configFile is the file to load the configure from.
   * @param denyNumericIPAddresses is true if requests requiring a reverse DNS lookup
   *        are denied.
   */
  public Firewall(
    File configFile,
    boolean denyNumericIPAddresses)
  {
    // With an empty server name, the allowConnect shortcut only fires for an empty connectTo.
    this(configFile, "", denyNumericIPAddresses);
  }

  /**
   * Constructs the firewall setup.
   * @param configFile is the file to load the configure from.
   * @param mivitecServerName is the server name that is always allowed.
   * @param denyNumericIPAddresses is true if requests requiring a reverse DNS lookup
   *        are denied.
   */
  public Firewall(
    File configFile,
    String mivitecServerName,
    boolean denyNumericIPAddresses)
  {
    this.configFile = configFile;
    this.mivitecServerName = mivitecServerName;
    this.denyNumericIPAddresses = denyNumericIPAddresses;
    // -1 never equals a value from File.lastModified(), so the first check always attempts a load,
    // even when the file is missing (which reports 0).
    lastModified = -1;
    // The first load runs synchronously, so any rules are in place before the constructor returns.
    // After that, the daemon thread rechecks without keeping the JVM alive.
    checkForConfigChanges();
    Thread checkingThread = new Thread(this);
    checkingThread.setDaemon(true);
    checkingThread.start();
  }

  /**
   * Converts the given array list into an array of patterns.
   * @param patterns is the array list of patterns to convert.
   * @return an array of pattern objects.
   */
  private Pattern[] convert(ArrayList patterns)
  {
    Pattern[] array = new Pattern[patterns.size()];
    patterns.toArray(array);
    return array;
  }

  /**
   * Loads the firewall configuration from the given file.
   * @param inputStream is the input stream to the firewall configuration file.
   * @throws IOException if an I/O error occurs reading the file.
   */
  private void loadConfig(InputStream inputStream)
    throws IOException
  {
    ArrayList connectAllow = new ArrayList();
    ArrayList connectDeny = new ArrayList();

    ArrayList clientIPAllow = new ArrayList();
    ArrayList clientIPDeny = new ArrayList();

    ArrayList incomingIPAllow = new ArrayList();
    ArrayList incomingIPDeny = new ArrayList();

    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
    while (true)
    {
      // Read the next line and the split it into its parts.
      String line = br.readLine();
      if (line == null)
        break;
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#"))
        continue;
      // Patterns are lowercased too, so they only match lowercase text; allowConnect lowercases
      // connectTo for this reason.
      line = line.toLowerCase();
      try
      {
        // Splits on single spaces, so two adjacent spaces yield an empty part and shift the
        // fields. Fewer than three parts throws and aborts the load. Words after the third are
        // ignored, and unknown keywords are skipped silently.
        String[] parts = line.split(" ");
        Pattern pattern =
         Pattern.compile(parts[2]);

        // Convert details into regular expressions.
        if (parts[0].equals(CONNECT))
        {
          if (parts[1].equals(ALLOW))
            connectAllow.add(pattern);
          else if (parts[1].equals(DENY))
            connectDeny.add(pattern);
        }
        else if (parts[0].equals(CLIENT_IP))
        {
          if (parts[1].equals(ALLOW))
            clientIPAllow.add(pattern);
          else if (parts[1].equals(DENY))
            clientIPDeny.add(pattern);
        }
        else if (parts[0].equals(INCOMING_IP))
        {
          if (parts[1].equals(ALLOW))
            incomingIPAllow.add(pattern);
          else if (parts[1].equals(DENY))
            incomingIPDeny.add(pattern);
        }
      } 
      catch (Exception ex)
      {
        // Any bad line aborts the whole load. The fields below are only assigned after every line
        // parses, so the previous rule set stays active.
        throw new IOException("Error parsing firewall config file: " + ex);
      }
    }
    // Each list is swapped as a whole array. Readers see either the old or the new array for a
    // list, but the six swaps are separate, so lists may briefly come from different loads.
    this.connectAllow = convert(connectAllow);
    this.connectDeny = convert(connectDeny);
    
    this.clientIPAllow = convert(clientIPAllow);
    this.clientIPDeny = convert(clientIPDeny);
    
    this.incomingIPAllow = convert(incomingIPAllow);
    this.incomingIPDeny = convert(incomingIPDeny);
  }

  /**
   * Checks to see if the firewall configuration file has changed, and if so
   * then reloads the configuration.
   */
  private void checkForConfigChanges()
  {
    // Has the configuration changed?
    if (configFile.lastModified() == lastModified)
      return;  // already loaded the configuration.
    // The timestamp is recorded before loading, so a file that fails to parse is not retried until
    // it is modified again.
    this.lastModified = configFile.lastModified();
    
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(configFile);
      loadConfig(fis);
    } catch (Exception ex)
    {
      // Failures are only printed; the firewall keeps whatever rules it had.
      System.out.println("Firewall Config: " + ex);
    }
    finally
    {
      try { fis.close(); }
      catch (Exception ex) {}
    }
  }
  
  /**
   * Checks to see if the host name contains letters (not just digits and dots).
   * @param hostname is the host name to check.
   * @return true if the host name contains a letter.
   */
  private boolean hasDomainName(String hostname)
  {
    for (int i = 0; i < hostname.length(); i++)
    {
      if (Character.isLetter(hostname.charAt(i)))
        return true;
    }
    return false;
  }

  /**
   * Checks to see if the given host matches one of the given patterns.
   */
  private boolean hostMatch(String host,
                            Pattern[] pattern)
  {
    for (int i = 0; i < pattern.length; i++)
    {
      // matches() needs the whole string to match. connectTo includes ":port", so a connect
      // pattern must cover the port too, e.g. "www\.example\.com:.*".
      if (pattern[i].matcher(host).matches())
        return true;
    }
    return false;
  }

  /**
   * Checks to see if the given client is allowed to connect to HTTP
   * end-point.
   * @param clientAddress is the client's ip address.
   * @param connectTo is the end-point being connected to (host:port)
   * @return true if the client is allowed to receive incoming connections
   *         to this end-point.
   */
  public boolean allowConnect(InetAddress clientAddress,
                              String connectTo)
  {
    // Is this allowed based upon incoming allow and deny ip patterns?
    if (mivitecServerName.equals(connectTo))
      return true;
    // The server's own name is checked before lowercasing and skips the client, numeric and
    // pattern checks below.
    connectTo = connectTo.toLowerCase();
    if (!allowClient(clientAddress))
      return false;
    // A destination with no letters at all, such as a bare IPv4 "host:port", is refused.
    if (denyNumericIPAddresses)
      if (!hasDomainName(connectTo))
        return false;

    // Deny takes precedence, and allow rules only act as exceptions to a deny match. With no deny
    // rules, every destination is allowed.
    if (!hostMatch(connectTo, connectDeny))
      return true;   // host is not in deny list
    if (hostMatch(connectTo, connectAllow))
      return true;   // host in allow list
    else
      return false;  // host in deny list
  }
  
  /**
   * Applies the same deny-then-allow-exception logic to the client's textual IP address.
   */
  public boolean allowClient(InetAddress address)
  {
    String addr = address.getHostAddress();
    if (!hostMatch(addr, clientIPDeny))
      return true;   // host is not in deny list
    if (hostMatch(addr, clientIPAllow))
      return true;   // host in allow list
    else
      return false;  // host in deny list
  }
  
  /**
   * Same logic as allowClient, but using the separate incomingip rules for browsers making inbound
   * HTTP requests.
   */
  public boolean allowIncomingHTTP(InetAddress address)
  {
    String addr = address.getHostAddress();
    if (!hostMatch(addr, incomingIPDeny))
      return true;   // host is not in deny list
    if (hostMatch(addr, incomingIPAllow))
      return true;   // host in allow list
    else
      return false;  // host in deny list  
  }

  /**
   * Checks once per minute to see if the firewall configuration file has
   * changed.
   */
  public void run()
  {
    while (true)
    {
      // Polls every 60 seconds. An interrupt ends the thread for good, and no further reloads
      // happen.
      try { Thread.sleep(60000); } 
      catch (InterruptedException ex) { return; }
      checkForConfigChanges();
    }
  }
  
}
