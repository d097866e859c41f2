/*
 * Holds process-wide client state in a static property table, filled once by
 * initialiseMivitecSystemProperties and read through typed getters that fall back to defaults when
 * a value is absent or unparseable. It also routes console output and yields to the container of
 * the calling thread's nearest MivitecThreadGroup. Outside such a group it uses System.out and
 * System.err, and the container lookups return null. All property access goes through static
 * synchronized methods, so callers share one lock on the class.
 */
package org.mivitec.client;

import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

public class MivitecSystem {

   public static final String VERSION_STRING = "5.070";

   public static final String NUID = "nuid";
   public static final String INSTANCE_ID = "instanceID";
   public static final String OS_NAME = "osName";
   public static final String OS_ARCH = "osArchitecture";
   public static final String JAVA_VENDOR = "javaVendor";
   public static final String JAVA_VERSION = "javaVersion";
   public static final String JAVA_VENDOR_URL = "javaVendorURL";
   public static final String NUMBER_OF_CORES = "numberOfCores";
   public static final String IS_JNLP = "isJNLP";
   public static final String NO_GUI = "nogui";
   public static final String IS_WEB_START = "isWebStart";
   public static final String IS_CONSOLE_CLIENT = "isConsoleClient";
   public static final String IS_APPLET = "isApplet";
   public static final String IS_DAEMON_SERVICE = "isDaemonService";
   public static final String ROOT_NML = "root";
   public static final String IP_ADDRESS = "ipAddress";
   public static final String EMBEDDED = "embedded";
   public static final String USER_AGENT = "userAgent";
   public static final String MIVITEC_VERSION = "mivitecVersion";
   public static final String MAX_HEAP = "maxHeap";
   public static final String CLIENT_COUNT = "clientCount";
   public static final String REQUESTED_MAX_HEAP = "requestedMaxHeap";
   public static final String MIVITEC_CODEBASE = "mivitecCodebase";
   public static final String BYTES_UPLOADED = "bytesUploaded";
   public static final String BYTES_DOWNLOADED = "bytesDownloaded";
   public static final String USING_HTTP_PROXY = "usingHTTPProxy";
   public static final String SERVER_ID = "serverID";
   public static final String UTILISATION_PERCENT = "utilisationPercent";

   /**
    * Raw Hashtable keyed by the constant names above, with string values; it holds only the
    * version until initialiseMivitecSystemProperties runs.
    */
   static Hashtable systemProperties;

   static {
      systemProperties = new Hashtable();
      systemProperties.put(MIVITEC_VERSION, VERSION_STRING);
   }

   /**
    * Reads the image from the class loader's resources; any failure, including a missing resource,
    * yields null rather than an exception.
    */
   public static BufferedImage loadMivitecImage() {
      try {
         return ImageIO.read(MivitecSystem.class.getClassLoader().getResourceAsStream("resources/nereusv.png"));
      } catch (Exception e) {
         return null;
      }
   }

   public static PrintStream getOut() {
      MivitecThreadGroup group = MivitecThreadGroup.getMivitecThreadGroupParent();
      if (group != null) return group.getOutputStream();
      return System.out;
   }

   /**
    * Inside a Mivitec thread group, error output goes to the same per-group stream as getOut, so
    * it lands in that group's rolling console buffer; System.err is used only outside any group.
    */
   public static PrintStream getErr() {
      MivitecThreadGroup group = MivitecThreadGroup.getMivitecThreadGroupParent();
      if (group != null) return group.getOutputStream();
      return System.err;
   }

   /**
    * For a Throwable, walks the cause chain and prints a stack trace for each link in turn; any
    * other value is printed as one line.
    */
   public static void println(Object x) {
      if (x instanceof Throwable) {
         Throwable e = (Throwable) x;
         while (e != null) {
            e.printStackTrace(getOut());
            e = e.getCause();
         }
      } else {
         getOut().println(x);
      }
   }

   /**
    * Does nothing when the caller is outside a Mivitec thread group or when the group's weakly
    * held container is gone.
    */
   public static void yield() {
      MivitecThreadGroup group = MivitecThreadGroup.getMivitecThreadGroupParent();
      if (group == null) return;
      Container container = group.getContainer();
      if (container != null) container.yield();
   }

   public static Container getContainer() {
      MivitecThreadGroup group = MivitecThreadGroup.getMivitecThreadGroupParent();
      if (group == null) return null;
      return group.getContainer();
   }

   /**
    * Returns null unless the calling thread's group owns a container that is a ServiceContainer.
    */
   public static ServiceContainer getMivitecServiceContainer() {
      MivitecThreadGroup group = MivitecThreadGroup.getMivitecThreadGroupParent();
      if (group == null) return null;
      Container container = group.getContainer();

      if (container != null && container instanceof ServiceContainer) {
         return (ServiceContainer) container;
      }

      return null;
   }

   /**
    * Returns a fresh HashMap snapshot, so callers can change it without touching the shared table.
    */
   static synchronized Map getSystemProperties() {
      Map copy = new HashMap();
      copy.putAll(systemProperties);
      return copy;
   }

   static synchronized String getProperty(String key) {
      return (String) systemProperties.get(key);
   }

   /**
    * True only for a stored value equal to "true" in any case; a missing key gives false because
    * equalsIgnoreCase(null) is false.
    */
   static synchronized boolean hasProperty(String key) {
      return "true".equalsIgnoreCase((String) systemProperties.get(key));
   }

   static synchronized void setSystemProperty(String key, String value) {
      systemProperties.put(key, value);
   }

   /**
    * Falls back to 1 when the property is missing or not an integer, for example before
    * initialisation.
    */
   public static synchronized int getAvailableCores() {
      try {
         return Integer.parseInt(getProperty(NUMBER_OF_CORES));
      } catch (Exception e) {
         return 1;
      }
   }

   /**
    * MAX_HEAP is stored as megabytes plus a one-character suffix, so "256m" drops its last
    * character and parses as 256. If that fails, the heap maximum from the memory MXBean is
    * converted to megabytes. If that also throws, the runtime's maxMemory in megabytes is used,
    * capped at 512.
    */
   public static synchronized int getAvailableMemory() {
      try {
         String maxHeap = getProperty(MAX_HEAP);
         return Integer.parseInt(maxHeap.substring(0, maxHeap.length() - 1).trim());
      } catch (Exception e) {
         try {
            MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            return (int) (mu.getMax() / 1048576);
         } catch (Throwable t) {
            return Math.min(512, (int) (Runtime.getRuntime().maxMemory() / 1048576));
         }
      }
   }

   /**
    * Reads the counter as text and returns 0 when it is absent or not a valid long.
    */
   public static synchronized long getTotalBytesUploaded() {
      try {
         String uploaded = getProperty(BYTES_UPLOADED);
         return Long.parseLong(uploaded);
      } catch (Exception e) {
         return 0;
      }
   }

   public static synchronized long getTotalBytesDownloaded() {
      try {
         String downloaded = getProperty(BYTES_DOWNLOADED);
         return Long.parseLong(downloaded);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Overwrites the whole property set for this process: flags are stored as "true"/"false"
    * strings so hasProperty can read them, and the client count and byte counters are reset.
    */
   static synchronized void initialiseMivitecSystemProperties(boolean daemonService, boolean embedded, boolean jnlp,
            boolean applet, boolean webStart, boolean nogui, boolean consoleClient, String requestedHeap, String root,
            String codebase) {
      systemProperties.put(MIVITEC_VERSION, VERSION_STRING);
      systemProperties.put(IS_DAEMON_SERVICE, String.valueOf(daemonService));
      systemProperties.put(EMBEDDED, String.valueOf(embedded));
      systemProperties.put(IS_JNLP, String.valueOf(jnlp));
      systemProperties.put(IS_APPLET, String.valueOf(applet));
      systemProperties.put(IS_WEB_START, String.valueOf(webStart));
      systemProperties.put(IS_CONSOLE_CLIENT, String.valueOf(consoleClient));
      systemProperties.put(NO_GUI, String.valueOf(nogui));
      systemProperties.put(CLIENT_COUNT, String.valueOf(1));

      // The requested heap is only recorded when given, so a previous value would stay in place if
      // none is passed.
      if (requestedHeap != null) {
         systemProperties.put(REQUESTED_MAX_HEAP, requestedHeap);
      }
      // Stores the JVM heap maximum as whole megabytes with an "m" suffix, the form
      // getAvailableMemory strips. For example, 268435456 bytes gives "256m". On failure the key
      // is left unset and getAvailableMemory takes its fallback path.
      try {
         MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
         int maxHeap = (int) (mu.getMax() / 1048576);
         systemProperties.put(MAX_HEAP, maxHeap + "m");
      } catch (Throwable t) { }

      systemProperties.put(NUID, ClientIDStore.getNetworkInterfacesHash());
      systemProperties.put(INSTANCE_ID, "");
      systemProperties.put(SERVER_ID, "");

      systemProperties.put(JAVA_VENDOR, System.getProperty("java.vendor"));
      systemProperties.put(JAVA_VERSION, System.getProperty("java.version"));
      systemProperties.put(JAVA_VENDOR_URL, System.getProperty("java.vendor.url"));
      systemProperties.put(OS_ARCH, System.getProperty("os.arch"));
      systemProperties.put(OS_NAME, System.getProperty("os.name"));
      systemProperties.put(NUMBER_OF_CORES, String.valueOf(Runtime.getRuntime().availableProcessors()));

      // A null or whitespace-only root falls back to "Default.nml".
      if (root == null || root.trim().length() == 0) {
         root = "Default.nml";
      }

      systemProperties.put(ROOT_NML, root);

      if (codebase != null) systemProperties.put(MIVITEC_CODEBASE, codebase);

      // Transfer counters start at "0" and utilisation at "100", so the getters return numbers
      // right after initialisation.
      systemProperties.put(BYTES_UPLOADED, "0");
      systemProperties.put(BYTES_DOWNLOADED, "0");
      systemProperties.put(UTILISATION_PERCENT, "100");
   }
}
