package org.mivitec.http.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.mivitec.http.HTTPHeaders;
import org.mivitec.util.ResourceUtils;

/**
 * Abstract HTTPRequestHandler with some useful methods for all derived classes. 
 */
public abstract class AbstractHTTPRequestHandler implements HTTPRequestHandler{

	/**
	 * A new formatter is built on each call because SimpleDateFormat is not thread-safe. US
	 * symbols keep day and month names in English whatever the default locale is, and the GMT zone
	 * matches the literal suffix.
	 */
	public DateFormat getHTTPDateFormat() {
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", DateFormatSymbols.getInstance(Locale.US));
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df;
	}
	
	// Loading resources or a parts of streams, retrieving file lists 
	
	/**
	 * Load data given resource from system classpath. Returns null if the
	 * resource does not exist.
	 */
	public static byte[] loadDataFromResource(String name) throws IOException{
		// Returns null only when the system class loader finds nothing. The stream is closed by
		// loadDataFromStream.
		InputStream in = ClassLoader.getSystemResourceAsStream(name);
		if (in==null) return null;
		return loadDataFromStream( in );
	}

	/**
	 * Load data of given resource from specified URLClassLoader.
	 */
	public static byte[] loadDataFromResource(String name, URLClassLoader cl) throws IOException{
		return loadDataFromStream( cl.getResourceAsStream(name) );
	}

	/**
	 * Load data of given resource from specified JAR file.
	 */
	public static byte[] loadDataFromResource(String name, File jar) throws IOException{
		return loadDataFromStream( new URLClassLoader( new URL[] { jar.toURI().toURL() }).getResourceAsStream(name) );
	}

	/**
	 * Characters outside ASCII are replaced rather than raising an error, in both directions.
	 */
	public static String getString(byte[] data){
		return new String(data, HTTPHeaders.ASCII);
	}

	public static byte[] getBytes(String s){
		return s.getBytes(HTTPHeaders.ASCII);
	}

	/**
	 * Load a string from the stream.
	 */
	public static String getStringFromStream(InputStream in) throws IOException{
		return getString( loadDataFromStream( in ) );
	}

	/**
	 * Load a whole data stream into a byte array. 
	 */
	public static byte[] loadDataFromStream(InputStream in) throws IOException{
		return loadDataFromStream(in, -1);
	}

	/**
	 * Load a data from the input. 
	 *
	 * @param maxlen  Limit of the byte array size, -1 means not limited.
	 */
	public static byte[] loadDataFromStream(InputStream in, int maxlen) throws IOException{
		return loadDataFromStream(in, maxlen, true);
	}

	/**
	 * Load a data from the input. 
	 *
	 * @param maxlen  Limit of the byte array size, -1 means not limited.
	 * @param close   Close in afterwards
	 */
	public static byte[] loadDataFromStream(InputStream in, int maxlen, boolean close) throws IOException{
		// A maxlen of 0 or less means no limit. The total is checked after each read, so a stream
		// of exactly maxlen bytes passes and one more byte throws. For example, with maxlen 1000,
		// a first read of 1024 bytes fails at once.
		byte[] t = new byte[1024];
		int noRead=0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while(true){
			int len=in.read(t);
			if (len<0) break;
			noRead+=len;
			if ((maxlen>0) && (noRead>maxlen)) throw new IOException("Maximum data length from input exceeded (" + maxlen + ")");
			out.write(t, 0, len);
		}
		// The stream is closed only after its end has been reached.
		if (close) in.close();
		return out.toByteArray();
	}

	/**
	 * List all resources matching given name pattern. The pattern is in
	 * format "str1**str2/**.ext1". The resources are searched only in actual
	 * classpath without recursion into JAR and ZIP files.
	 */
	public static String[] listResources(String name) throws IOException{
		return listResources(name, false);
	}

	/**
	 * List all resources matching given name pattern. The pattern is in
	 * format "str1**str2/**.ext1" with or without recursion into JAR and ZIP
	 * files.
	 */
	public static String[] listResources(String name, boolean inJARs) throws IOException{
		URLClassLoader cl = ResourceUtils.getClassPathLoader();
		return listResources(name, cl, inJARs);
	}

	/**
	 * List all resources (unrecursively) matching given name pattern. The pattern 
	 * is in format "str1**str2/**.ext1". The resources are searched only in
	 * given URLClassLoader without recursion into JAR and ZIP files. 
	 */
	public static String[] listResources(String name, URLClassLoader cl) throws IOException{
		return listResources(name, cl, false);
	}

	/**
	 * List all resources matching given name pattern. The pattern is in
	 * format "str1**str2/**.ext1" with or without recursion into JAR and ZIP
	 * files. The resources are searched only in given URLClassLoader. 
	 */
	public static String[] listResources(String name, URLClassLoader cl, boolean inJARs) throws IOException{
		return listResources( FileNameMatcher.createBasicFileNameMatcher(name, inJARs), cl );
	}

	/**
	 * Walks a directory listing line by line. A line with no dot is treated as a subdirectory and
	 * searched in turn; any other line is a file. Stored names are relative to start: with start
	 * "file:/cp/" and url "file:/cp/img/", the line "a.png" gives "img/a.png". Any exception ends
	 * only this branch.
	 */
	private static void processDirectory(Set urls, FileNameMatcher matcher, String start, String url) {
		try{
			// Skip URLs with fragments, queries or excessive length
			if (url.indexOf("#")>=0) return;
			if (url.indexOf("?")>=0) return;
			// Each level adds at least "/", so this cap also limits how deep the recursion goes.
			if (url.length()>128) return;
			BufferedReader r = new BufferedReader( new InputStreamReader( new URL(url).openStream() ));
			while(true){
				String s = r.readLine();
				if (s==null) break;
				s=s.trim();
				// The first blank line ends the listing.
				if (s.length()==0) break;
				if (s.indexOf(".")<0){
					String d = s;
					if (!d.endsWith("/")) d+="/";
					processDirectory(urls, matcher, start, url+d);
				}else{
					String n = (url + s).substring(start.length());
					if (matcher.acceptPath(n)) urls.add(n);
				}
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * List all resources matching given name pattern. The pattern is in
	 * format "str1**str2/**.ext1" with or without recursion into JAR and ZIP
	 * files.
	 */
	public static String[] listResources(FileNameMatcher matcher) throws IOException{
		URLClassLoader cl = ResourceUtils.getClassPathLoader();
		return listResources( matcher, cl );
	}

	/**
	 * List all resources matching given name pattern. The pattern is in
	 * format "str1**str2/**.ext1" with or without recursion into JAR and ZIP
	 * files. The resources are searched only in given file. 
	 */
	public static String[] listResources(FileNameMatcher matcher, File jar) throws IOException{
		return listResources( matcher, new URLClassLoader( new URL[] { jar.toURI().toURL() }));
	}

	
	/**
	 * Manifest Class-Path entries are space-separated and resolved against the JAR's directory.
	 * They are searched before the JAR's own entries, so their matches come first in the ordered
	 * set.
	 */
	private static void processJarFile(FileNameMatcher matcher, String url, LinkedHashSet urls) throws IOException{
		JarInputStream in = new JarInputStream( new URL(url).openStream() );

		// Process extra classpath
		String s = (in.getManifest()==null) ? null : in.getManifest().getMainAttributes().getValue("Class-Path");
		if (s!=null){
			String dir = url;
			int ix = url.lastIndexOf("/");
			if (ix>=0) dir = url.substring(0, ix);
			String[] ss=s.split(" ");
			for(int i=0; i<ss.length; i++){
				String cp = ss[i].trim();
				if (cp.length()==0) continue;
				processURL(matcher, new URL(dir+"/"+cp), urls);
			}
		}
		
		// Process entries
		while(true){
			ZipEntry e = in.getNextEntry();
			if (e==null) break;
			// Directory entries are skipped; only file entry names are matched.
			if (e.isDirectory()) continue;
			String n = e.getName();
			if (matcher.acceptPath(n)) urls.add(n);
		}
		in.close();
	}

	private static void processURL(FileNameMatcher matcher, URL u, LinkedHashSet urls){
		try {
			// Decoding turns escapes such as %20 into characters so paths with spaces can be
			// opened. Backslashes are normalised to "/". As with URLClassLoader, a trailing "/"
			// marks a directory and anything else is read as a JAR. Failures are ignored so that
			// one bad entry does not stop the rest.
			String url = URLDecoder.decode( u.toString(), "UTF-8" ).replace("\\", "/");
			if (url.endsWith("/")) processDirectory(urls, matcher, url, url);
			else processJarFile(matcher, url, urls);
		} catch (Exception e) {
		}
	}
	
	/**
	 * List all resources matching given name pattern. The pattern is in
	 * format "str1**str2/**.ext1" with or without recursion into JAR and ZIP
	 * files. The resources are searched only in given URLClassLoader. 
	 */
	public static String[] listResources(FileNameMatcher matcher, URLClassLoader cl) throws IOException{
		// The insertion-ordered set drops names found in several classpath entries and keeps
		// classpath order.
		LinkedHashSet urls = new LinkedHashSet();
		URL[] all = cl.getURLs();
		for(int i=0; i<all.length; i++){
			processURL(matcher, all[i], urls);
		}
		String[] r = new String[urls.size()]; 
		urls.toArray(r);
		return r;
	}
		
	/**
	 * Get Stack Trace as String. For HTML format use getHTMLStackTrace().
	 */
	public static String getStackTrace(Throwable t){
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(arrayOutputStream);
		// Each cause is printed again on its own, in addition to the "Caused by" sections of its
		// parent. Bytes are decoded with the platform charset.
		while(t!=null){
			t.printStackTrace(printStream);
			t=t.getCause();
		}
		return new String( arrayOutputStream.toByteArray() );
	}

	/**
	 * Get HTML Stack Trace as String. 
	 */
	public static String getHTMLStackTrace(Throwable t){
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(arrayOutputStream);
		printStream.println("<HTML><BODY><PRE>");
		while(t!=null){
			printStream.println("--------------------");
			t.printStackTrace(printStream);
			t=t.getCause();
		}
		printStream.println("</PRE></BODY></HTML>");
		return new String( arrayOutputStream.toByteArray() );
	}
}
