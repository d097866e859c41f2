/*
 * Builds and starts the web server and the client relay. main sets networking and SSL properties
 * and resolves the web root. It then parses test.nml with ServerNMLParser, whose tags register
 * handlers on a path-mapped top handler, and listens on the plain port, the optional SSL port and
 * the relay port. startMivitecRelay fills the static fields that the static getters expose, so
 * those getters return null until it has run. The static webRoot must be set before parsing,
 * because directory tags resolve against it.
 */
package org.mivitec.server;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.Security;
import java.util.Map;

import org.mivitec.http.DirectoryHandler;
import org.mivitec.http.HTTPRequestHandler;
import org.mivitec.http.HTTPServer;
import org.mivitec.http.PathMappedHTTPRequestHandler;
import org.mivitec.http.StaticDataHandler;
import org.mivitec.http.server.DefaultHTTPRequestFilter;
import org.mivitec.http.server.DynamicPageHandler;
import org.mivitec.http.server.HTTPRequestFilter;
import org.mivitec.http.server.OrderedHTTPRequestFilter;
import org.mivitec.http.server.PathMappedHTTPRequestFilter;
import org.mivitec.util.ArgProcessor;
import org.mivitec.util.OutsideInParser;
import org.mivitec.util.ResourceUtils;

public class MivitecServer extends HTTPServer {

	public static final String HTML = "html";
	public static final String URL="url";
	public static final String CACHE = "cache";
	public static final String DIRECTORY = "directory";
	public static final String SRC = "src";
	public static final String WEBROOT = "webroot";
	public static final String JSP = "jsp";
	
	public MivitecServer(HTTPRequestHandler topHandler) { super(topHandler); }	
	
	/**
	 * Turns each recognised tag into a handler registered at the tag's url attribute, or at "/"
	 * when that attribute is absent; any other tag goes to the base parser.
	 */
	static class ServerNMLParser extends OutsideInParser {
		PathMappedHTTPRequestHandler topHandler = new PathMappedHTTPRequestHandler();
		/**
		 * Returns defVal when the attribute is missing or not numeric, because Integer.parseInt
		 * throws for null and for text such as "x".
		 */
		private int getInt(Map atts, String key, int defVal) {
			try { return Integer.parseInt((String) atts.get(key)); }			
			catch (Exception e) { return defVal; }
		}
		

		protected void handleTag(Object tagData[], CharSequence tag, Map atts, CharSequence data,
				int tagBegin, int tagEnd, int dataBegin, int dataEnd) {
			String tagName = tag.toString();
			String path = (String) atts.get(URL);
			if (path == null) path = "/";
			
			if (tagName.equalsIgnoreCase(HTML)) {
				int cache = getInt(atts, CACHE, 0);
				String html = "<HTML>\n"+ data.subSequence(dataBegin, dataEnd) +"\n</HTML>";
				System.out.println("No dynamic page handler now!!");
				
			} else if (tagName.equalsIgnoreCase(DIRECTORY)) {				
				try {
					// A missing src attribute makes the File constructor throw
					// NullPointerException. That and any failure from DirectoryHandler lead to the
					// "not found" page registered at the same path.
					File d = new File(webRoot, (String) atts.get(SRC));
					topHandler.registerHandler(path, new DirectoryHandler(d));
				} catch (Exception e) {
					topHandler.registerHandler(path, new StaticDataHandler(
							"<HTML><h1>Directory "+atts.get(SRC)+" not found<H1></HTML>"));				
				}
				
			} else if (tagName.equalsIgnoreCase(JSP)) {
				String content = data.subSequence(dataBegin, dataEnd).toString();
				// The tag's own attributes, url included, become the script's global variables.
				topHandler.registerHandler(path, new JavascriptPageHandler(content, atts));
				
			} else super.handleTag(tagData, tag, atts, data, tagBegin, tagEnd, dataBegin, dataEnd);
		}
	}
	
	// ---------------- the Mivitec client relay (001's org.mivitec.server filters on 001's http.server.Server)
	public static final String ROOT_NML = "Default.nml";
	public static final String TERMINATE_PAGE = "resources/ClientTerminated.html";

	private static ClientRegistry clientRegistry;
	private static Firewall firewall;
	private static ServerLog serverLog;
	private static MivitecClientFilter clientFilter;
	private static org.mivitec.http.server.HTTPRequestHandler redirectToServerStatus;
	private static DynamicPageHandler rootNMLHandler;
	private static String mivitecServerDomainName;

	public static ClientRegistry getClientRegistry() { return clientRegistry; }
	public static Firewall getFirewall() { return firewall; }
	public static MivitecClientFilter getClientFilter() { return clientFilter; }
	public static org.mivitec.http.server.HTTPRequestHandler getRedirectToServerStatus() { return redirectToServerStatus; }
	public static DynamicPageHandler getRootNMLHandler() { return rootNMLHandler; }
	/** @return host:port of the relay */
	public static String getMivitecServerDomainName() { return mivitecServerDomainName; }

	/**
	 * Writes "alias event address detail", with "-" in place of a null address. Before
	 * startMivitecRelay has created the log, the line goes to standard output instead.
	 */
	public static void logMessage(String alias, String event, InetAddress address, String detail) {
		String message = alias + " " + event + " " + (address == null ? "-" : address.getHostAddress()) + " " + detail;
		if (serverLog != null) serverLog.logMessage(message);
		else System.out.println(message);
	}

	/** Starts the relay Mivitec clients log in to, serving the root NML and the files of webRoot. */
	public static org.mivitec.http.server.Server startMivitecRelay(int mivitecPort, File webRoot, File firewallFile, File logDir) throws Exception {
		// Host name plus relay port, such as "myhost:82". The same value is passed to the
		// registry, the firewall and the termination handler.
		mivitecServerDomainName = InetAddress.getLocalHost().getHostName() + ":" + mivitecPort;
		clientRegistry = new ClientRegistry(mivitecServerDomainName, ClientRegistry.DEFAULT_MAX_CLIENTS);
		firewall = new Firewall(firewallFile, mivitecServerDomainName, false);
		serverLog = new ServerLog(logDir, "ServerLog");
		clientFilter = new MivitecClientFilter();
		rootNMLHandler = new DynamicPageHandler(new File(webRoot, ROOT_NML));
		MivitecHTMLStatusHandler status = new MivitecHTMLStatusHandler(false, false);
		redirectToServerStatus = org.mivitec.http.server.FixedResponseHandler.createRedirectHandler("/mivitec/");
		ClientTerminationHandler terminate = new ClientTerminationHandler(TERMINATE_PAGE, mivitecServerDomainName);

		PathMappedHTTPRequestFilter paths = new PathMappedHTTPRequestFilter();
		paths.registerFilter("/clientConnection/", clientFilter);
		paths.registerFilter("/mivitec/", new InboundHTTPFilter());
		paths.registerHandler("/urlproxy/", new ProxiedHTTPResponseHandler());
		paths.registerHandler("/terminate", terminate);
		// The filters are given in this order: the status handler for "/" and "/mivitec/", the
		// root NML file, the path routes, and last the directory handler over webRoot.
		HTTPRequestFilter top = new OrderedHTTPRequestFilter(new HTTPRequestFilter[] {
			new org.mivitec.http.server.StaticURLFilter("/", status),
			new org.mivitec.http.server.StaticURLFilter("/mivitec/", status),
			new org.mivitec.http.server.StaticURLFilter("/" + ROOT_NML, rootNMLHandler),
			paths,
			new DefaultHTTPRequestFilter(new org.mivitec.http.server.DirectoryHandler(webRoot, false)) });
		org.mivitec.http.server.Server relay = new org.mivitec.http.server.Server(top);
		relay.listenOn(mivitecPort);
		return relay;
	}

	private static File webRoot;
	public static void main(String args[]) throws Exception {
		// Caches successful DNS lookups for 3600 seconds, one hour.
		Security.setProperty("networkaddress.cache.ttl", "3600");
		
		// The key store properties are set before listenOn opens the SSL port, so they are already
		// in place when it does.
		System.setProperty("javax.net.ssl.keyStore", ArgProcessor.getArg(args, "keyStore", "MivitecKeyStore"));
		System.setProperty("javax.net.ssl.keyStorePassword", 
				ArgProcessor.getArg(args, "keyStorePassword", "password"));
		
		
		int port = ArgProcessor.getIntArg(args, "port", 80);
		// The default of -1 leaves SSL off, because only a positive port opens the second
		// listener.
		int portssl = ArgProcessor.getIntArg(args, "sslport", -1);
		int mivitecPort = ArgProcessor.getIntArg(args, "mivitecport", 82);
		String webRootName = ArgProcessor.getArg(args, "webroot", "webroot");
		webRoot = new File(System.getProperty("user.dir"), webRootName);
		// Falls back to the working directory when the named web root is missing or is not a
		// directory.
		if (!webRoot.exists() || !webRoot.isDirectory()) {
			System.out.println("WARNING: Webroot directory "+webRoot+" not found. "
			        +"Defaulting to current directory");
			webRoot = new File(System.getProperty("user.dir"));
		}
		
		String src = new String(ResourceUtils.loadDataFromStream(
				new FileInputStream("test.nml")));
		
		ServerNMLParser parser = new ServerNMLParser();
		parser.parseXML(src);
		
		MivitecServer server = new MivitecServer(parser.topHandler);	
		server.listenOn(port, false);
		if (portssl > 0) server.listenOn(portssl, true);
		// The relay uses Firewall.DEFAULT_FIREWALL_FILE and writes logs to the logdir argument,
		// which defaults to the working directory.
		startMivitecRelay(mivitecPort, webRoot, new File(Firewall.DEFAULT_FIREWALL_FILE),
				new File(ArgProcessor.getArg(args, "logdir", ".")));
	}
}
