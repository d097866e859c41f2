/*
 * Keeps the client running in a loop. Each pass fetches the JNLP text, parses it for the jar,
 * codebase, heap request and parameters, and then builds the client by reflection in a fresh
 * MivitecLauncherClassLoader. It then blocks in the client's waitForReload. A changed JNLP text, a
 * missing client or a requested reload makes the next pass build a new client, and failures back
 * off exponentially. launch installs the policy and security manager and then runs the loop
 * privileged on the calling thread. close and shutdown set markShutdown and call the client's
 * reload so the wait returns and the loop can exit.
 */
package org.mivitec.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.mivitec.html.OutsideInParser;

/**
 * Invokes the Mivitec Client and reloads it when the JNLP file changes or the client asks for a reload.
 *
 */

public class MivitecClientLauncher implements PrivilegedAction {
	/**
	 * Waits are in milliseconds. MIN_DELAY is 10 s, the pause between passes after a successful
	 * wait and the starting point for error backoff.
	 */
	public static final long MIN_DELAY = 10000;
	/**
	 * This caps the error backoff at 7,200,000 ms (2 hours). Doubling from 10 s passes 20 s, 40 s
	 * and so on, and reaches the cap on the tenth consecutive failure.
	 */
	public static final long MAX_DELAY = MIN_DELAY * 720;
	/**
	 * Timeout handed to waitForReload: 86,400,000 ms, one day.
	 */
	public static final long REFRESH_DELAY = 1000L * 60L * 60L * 24L;
	
	private URL jnlpLocation;
	private boolean runningAsService;
	private String commandLineArgs[];
	/**
	 * Held as Object because the client class comes from a child loader this class cannot name. It
	 * is volatile because shutdown reads it from another thread.
	 */
	private volatile Object mivitecClient;
	/**
	 * Set by shutdown and checked by run only after waitForReload returns.
	 */
	private volatile boolean markShutdown;
	

	/**
	 * Lets the static close reach the running launcher.
	 */
	private static volatile MivitecClientLauncher instance = null;
		
	public MivitecClientLauncher(boolean runningAsService, URL jnlpLocation, String commandLineArgs[]) {
		this.runningAsService = runningAsService;
		this.commandLineArgs = commandLineArgs;
		this.jnlpLocation = jnlpLocation;
		markShutdown = false;
		mivitecClient = null;
	}
	
	//----------------------------------------------------------
	
	class JNLPParser extends OutsideInParser {
		private HashMap params;
		private Vector jnlpArgs;
		
		private String jarURL = null;
		private String maxHeapRequest = null;
		
		/**
		 * parseXML fires handleTag callbacks that fill jnlpArgs, jarURL and maxHeapRequest. The
		 * arguments are then read in order as key/value pairs and URL-decoded. A pair that fails
		 * to decode, or an odd trailing key whose value index is past the end, is skipped by the
		 * catch.
		 */
		JNLPParser(String jnlpXml) {
			jnlpArgs = new Vector();
			parseXML(jnlpXml);
			params = new HashMap();
			for (int i = 0; i < jnlpArgs.size(); i += 2) {
				try {
					String key = URLDecoder.decode((String)jnlpArgs.elementAt(i), "UTF-8");
					String value = URLDecoder.decode((String)jnlpArgs.elementAt(i + 1), "UTF-8");
					params.put(key, value);
				} catch (Exception e) {
					// ignore it
				}
			}
			// These fixed flags overwrite any same-named values that came from the JNLP.
			params.put("isWebStart", "false");
			params.put("isConsoleClient", "true");
			// Command-line pairs start at index 1, so index 0 is never a key, and a leading dash
			// is stripped. For example, {"x", "-port", "80"} yields port=80, overriding any JNLP
			// value.
			for (int i = 1; i < commandLineArgs.length - 1; i += 2) {
				String key = commandLineArgs[i];
				if (key.startsWith("-")) key = key.substring(1);
				params.put(key, commandLineArgs[i + 1]);
			}
		}
		
		String getMaxRequestedHeap() { return maxHeapRequest; }
		Map getParameters() { return params; }
		/**
		 * Needs a "codebase" parameter; without one, toString on null throws.
		 */
		URI getCodebaseURI() throws URISyntaxException { return new URI(params.get("codebase").toString()); }
		/**
		 * A relative jar href resolves against the codebase URI, and an absolute href is kept as
		 * is.
		 */
		URI getMivitecJarURI() throws URISyntaxException { return (getCodebaseURI().resolve(jarURL)); }
	
		protected void handleTag(Object stack[], CharSequence tag, Map tagAttr, CharSequence text, int tagStart, int tagEndStart, int c_start, int c_end) {
			// max-heap-size wins when present. Otherwise the -Xmx value is cut from java-vm-args,
			// so "-Xms64m -Xmx512m -server" gives "512m".
			if ("j2se".equals(tag)) {
				maxHeapRequest = (String)tagAttr.get("max-heap-size");
				if (maxHeapRequest == null) {
					String args = (String)tagAttr.get("java-vm-args");
					if (args != null) {
						int pos = args.indexOf("-Xmx");
						if (pos >= 0) {
							// The value runs up to the next space or the end of the arguments
							int end = args.indexOf(" ", pos);
							if (end < 0) end = args.length();
							maxHeapRequest = args.substring(pos + 4, end).trim();
						}
					}
				}
			} else if ("jar".equals(tag)) {
				jarURL = (String)tagAttr.get("href");
			} else if ("argument".equals(tag) && "application-desc".equals(stack[stack.length - 1])) {
				jnlpArgs.add(text.subSequence(c_start, c_end).toString());
			}
			super.handleTag(stack, tag, tagAttr, text, tagStart, tagEndStart, c_start, c_end);
		}
	}
	
	/**
	 * Reads the whole JNLP response into memory and decodes it with the platform default charset.
	 * Caching is turned off so every poll sees current content, and both timeouts are 60 s.
	 */
	private String loadJNLPData() throws IOException {
		URLConnection conn = null;
		InputStream is = null;
		byte buffArray[] = new byte[1024];
		int bytesRead;
		ByteArrayOutputStream fileData = new ByteArrayOutputStream();

		conn = jnlpLocation.openConnection();
		try { conn.setUseCaches(false); } catch (Exception e) { }
		conn.setAllowUserInteraction(false);
		conn.setConnectTimeout(60000);
		conn.setReadTimeout(60000);
		is = conn.getInputStream();
		
		try {
			while ( (bytesRead = is.read(buffArray)) >= 0) fileData.write(buffArray, 0, bytesRead);
		} finally {
			is.close();
		}
		return new String(fileData.toByteArray()); 
	}
	

	//------------------------
	public void shutdown() {
		// The flag is set before reload is invoked so run sees it when the wait returns. If no
		// client exists yet, the failure is swallowed.
		markShutdown = true;
		try {
			mivitecClient.getClass().getDeclaredMethod("reload").invoke(mivitecClient);
		} catch (Throwable t) {
		}
	}
	
	public Object run() {
		long delay = MIN_DELAY;
		String lastJNLP = "";
		Class mivitecClientClass = null;
		while (true) {
			try {
				try { ImageIO.setUseCache(false); } catch (Throwable t) { }
				// Load JNLP
				String newJNLP = loadJNLPData();
				// lastJNLP starts empty and mivitecClient starts null, so the first pass always
				// builds a client.
				if (!lastJNLP.equals(newJNLP) || mivitecClient == null) {
					// The old client is told to reload before it is replaced.
					if (mivitecClient != null) mivitecClientClass.getDeclaredMethod("reload").invoke(mivitecClient);
					JNLPParser parser = new JNLPParser(newJNLP);
					// Get the Mivitec jar
					URL mivitecJar = parser.getMivitecJarURI().toURL();
					// Create a class loader for the client jar
					MivitecLauncherClassLoader loader = new MivitecLauncherClassLoader(mivitecJar);
					// Start up the client
					mivitecClientClass = loader.loadClass("org.mivitec.client.MivitecClient");
					// Argument types must match the client's constructor exactly or
					// getDeclaredConstructor throws and the pass backs off.
					mivitecClient = mivitecClientClass.getDeclaredConstructor(
							new Class[] { boolean.class, URL.class, URL.class, Map.class, String.class }
						).newInstance(
								new Object[] { runningAsService ? Boolean.TRUE : Boolean.FALSE, jnlpLocation, parser.getCodebaseURI().toURL(), parser.getParameters(), parser.getMaxRequestedHeap() }
						);
					// Recorded only after construction succeeds, so a failed build is retried on
					// the next pass.
					lastJNLP = newJNLP;
				}
				// Wait for the client to need a reload (or a day at most)
				Object reloadFlag = mivitecClientClass.getDeclaredMethod("waitForReload", new Class[] { long.class }).invoke(mivitecClient, new Object[] { Long.valueOf(REFRESH_DELAY) });
				// A completed wait counts as success and clears any backoff.
				delay = MIN_DELAY;
				// Shutdown was requested
				if (markShutdown) {
					System.out.println(new Date() + ": System Shutdown");
					return null;
				}
				// It didn't just timeout - a reload was requested
				if (Boolean.TRUE.equals(reloadFlag)) {
					System.out.println("\n\n-----------------------");
					System.out.println(new Date() + "  Mivitec Launcher Refreshing client....");
					// A service closes the client and returns, ending run and launch. If close
					// throws, it falls back to an in-process reload.
					if (runningAsService) {
						System.out.println(new Date() + ": System Shutdown for VM Restart");
						try {
							mivitecClientClass.getDeclaredMethod("close").invoke(mivitecClient);
							return null;
						} catch (Exception e) {
							System.out.println("VM Restart failed. Reloading Mivitec classes");
						}
					}
					// Dropping both references lets the old class loader become unreachable. The
					// null client forces a rebuild on the next pass, and the repeated gc calls
					// give collection a chance to run first.
					mivitecClient = null;
					mivitecClientClass = null;
					for (int i = 0; i < 10; ++i) {
						System.gc();
						Thread.sleep(100);
					}
				}
			} catch (Throwable t) {
				// Exponential backoff: each consecutive failure doubles the pause up to MAX_DELAY.
				delay = Math.min(2*delay, MAX_DELAY);
				System.out.println(new Date() + ": Error launching client " + t);
				t.printStackTrace();
			}
			// Every pass, successful or not, sleeps for the current delay before polling the JNLP
			// again.
			try { if (delay > 0) Thread.sleep(delay); } catch (Throwable t2) { }
		}
	}
	
	//------------ Launcher Mechanism
	public static void launch(boolean runningAsService, URL jnlpLocation, String commandLineArgs[]) {
		// Create Mivitec Policy
		try {
			// The policy is installed before the security manager starts enforcing it. Failures to
			// install either are ignored.
			Policy.setPolicy(new MivitecPolicy());
		} catch (Exception e) { }
		
		// Create Security Manager
		try {
			System.setSecurityManager(new SecurityManager());
		} catch (Exception e) { }
		try {
			System.out.println("Policy: " + Policy.getPolicy());
			System.out.println("Security Manager: " + System.getSecurityManager());
		} catch (Exception e) { }
		
		instance = new MivitecClientLauncher(runningAsService, jnlpLocation, commandLineArgs);
		// Runs the loop on this thread; launch does not return until run does.
		AccessController.doPrivileged(instance);
	}
	
	/**
	 * Calls shutdown on the running instance, ignoring errors such as no instance, then clears the
	 * reference.
	 */
	public static void close() {
		try { instance.shutdown(); } catch (Throwable t) { }
		instance = null;
	}
}
