package org.mivitec.server;

import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.util.Map;

import org.mivitec.http.DirectoryHandler;
import org.mivitec.http.HTTPRequestHandler;
import org.mivitec.http.HTTPServer;
import org.mivitec.http.PathMappedHTTPRequestHandler;
import org.mivitec.http.StaticDataHandler;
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
	
	static class ServerNMLParser extends OutsideInParser {
		PathMappedHTTPRequestHandler topHandler = new PathMappedHTTPRequestHandler();
		private int getInt(Map atts, String key, int defVal) {
			try { return Integer.parseInt((String) atts.get(key)); }			
			catch (Exception e) { return defVal; }
		}
		

		protected void handleTag(Object tagData[], CharSequence tag, Map atts, CharSequence data,
				int tagBegin, int tagEnd, int dataBegin, int dataEnd) {
			String tag2 = tag.toString();
			String path = (String) atts.get(URL);
			if (path == null) path = "/";
			
			if (tag2.equalsIgnoreCase(HTML)) {
				int cache = getInt(atts, CACHE, 0);
				String html = "<HTML>\n"+ data.subSequence(dataBegin, dataEnd) +"\n</HTML>";
				System.out.println("No dynamic page handler now!!");
				
			} else if (tag2.equalsIgnoreCase(DIRECTORY)) {				
				try {
					File d = new File(webRoot, (String) atts.get(SRC));
					topHandler.registerHandler(path, new DirectoryHandler(d));
				} catch (Exception e) {
					topHandler.registerHandler(path, new StaticDataHandler(
							"<HTML><h1>Directory "+atts.get(SRC)+" not found<H1></HTML>"));				
				}
				
			} else if (tag2.equalsIgnoreCase(JSP)) {
				String content = data.subSequence(dataBegin, dataEnd).toString();
				topHandler.registerHandler(path, new JavascriptPageHandler(content, atts));
				
			} else super.handleTag(tagData, tag, atts, data, tagBegin, tagEnd, dataBegin, dataEnd);
		}
	}
	
	private static File webRoot;
	public static void main(String args[]) throws Exception {
		Security.setProperty("networkaddress.cache.ttl", "3600");
		
		System.setProperty("javax.net.ssl.keyStore", ArgProcessor.getArg(args, "keyStore", "MivitecKeyStore"));
		System.setProperty("javax.net.ssl.keyStorePassword", 
				ArgProcessor.getArg(args, "keyStorePassword", "password"));
		
		
		int port = ArgProcessor.getIntArg(args, "port", 80);
		int portssl = ArgProcessor.getIntArg(args, "sslport", -1);
		String s = ArgProcessor.getArg(args, "webroot", "webroot");
		webRoot = new File(System.getProperty("user.dir"), s);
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
	}
}
