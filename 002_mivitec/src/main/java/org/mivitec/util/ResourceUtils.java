package org.mivitec.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 *  ResourceUtils is a class for holding useful utility methods
 */

public class ResourceUtils 
{
	/**
	 * Decoding with this charset turns bytes above 127 into the replacement character, and
	 * encoding turns non-ASCII chars into '?'.
	 */
	static public final Charset ASCII = Charset.forName("US-ASCII");

  /**
   *  Loads all bytes of a file into a byte buffer. Will throw an IOException
   *  if fewer bytes can be read than the file length reported
   */
  
  static public byte[] loadFile(File file) throws IOException
  {
  	// The buffer is sized from the length reported at this moment. readFully throws an
  	// EOFException if fewer bytes arrive, and any bytes past that length are not read.
  	byte[] result = new byte[(int) file.length()];
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    
    try { in.readFully(result); } finally { in.close(); }
    
    return result;    
  }
  
  /*
   *  Loads all of the text in the file and returns it as a string
   */
 
  static public String loadText(File f) throws IOException
  {
  	return new String(loadFile(f), ASCII);
  }

  /*
   *  Loads all of the text at the URL and returns it as a string
   */

  static public String loadText(URL url) throws IOException
  {
  	return new String(loadDataFromStream(url.openStream()), ASCII);
  }

  /*
   *  Loads all of the text in the stream and returns it as a string. The stream is closed afterwards.
   */

  static public String loadText(InputStream in) throws IOException
  {
  	return new String(loadDataFromStream(in), ASCII);
  }

	/*
	 *	Creates an ASCII string from a byte array
	 */
	
	static public String createString(byte[] bytes)
	{
		return new String(bytes, ASCII);
	}
	
	/*
	 * 	Converts a String to a byte array
	 */
	
	static public byte[] getBytes(String str)
	{
		return str.getBytes(ASCII);
	}
	
	
	/*
	 *	Creates an ASCII string from the specified bytes in a byte array
	 */
	
	static public String createString(byte[] bytes, int offset, int length)
	{
		return new String(bytes, offset, length, ASCII);
	}

  /**
   *  Loads the data from the specified resource and returns this in a byte array. This uses the
   *  System ClassLoader
   */

  static public byte[] loadDataFromResource(String resourceName) throws IOException
  {
  	return loadDataFromStream(ClassLoader.getSystemResourceAsStream(resourceName));
  }
  
  /*
   *  Loads the data from the specified resource and returns this in a byte array. This uses the
   *  class loader provided in the parameters
   */
  
  static public byte[] loadDataFromResource(String resourceName, URLClassLoader classLoader) throws IOException
  {
  	return loadDataFromStream(classLoader.getResourceAsStream(resourceName));
  }
  
  /*
   *  Loads the data from the specified resource and returns this in a byte array. This uses the
   *  file provided in the parameters which will generally be a JAR file.
   */

  static public byte[] loadDataFromResource(String resourceName, File jarFile) throws IOException
  {
  	return loadDataFromStream(new URLClassLoader(new URL[] { jarFile.toURI().toURL() }).getResourceAsStream(resourceName));
  }
  
  /*
   *  Loads the data from the specified stream and returns this as a byte array. The stream is closed after
   *  this method is called. There is no limit to the data length, so the whole stream is read.
   */
  
  static public byte[] loadDataFromStream(InputStream in) throws IOException
  {
  	return loadDataFromStream(in, -1);
  }
  
  /*
   *  Loads the data from the specified stream and returns this as a byte array. The stream is closed after
   *  this method is called. Throws an IOException if the stream length exceeds the value maxLength
   */
  
  static public byte[] loadDataFromStream(InputStream in, int maxLength) throws IOException
  {
  	return loadDataFromStream(in, maxLength, true);
  }
  
  /*
   *  Reads the stream to its end. A maxLength of zero or less means no limit; the stream is
   *  closed at the end only if closeStream is set.
   */
   
  static public byte[] loadDataFromStream(InputStream in, int maxLength, boolean closeStream) throws IOException
  {
  	int read;
  	int totalRead = 0;
	  byte[] buf = new byte[1024];
	  ByteArrayOutputStream out = new ByteArrayOutputStream();		
		  	
		for(;;)
		{
			if ((read = in.read(buf))<0) break;
			
			totalRead += read;
			
			// The limit is checked on the running total after each chunk, so a stream of exactly
			// maxLength bytes is accepted. With maxLength 1500, chunks of 1024 and 476 pass, and
			// one more byte throws.
			if (maxLength>0 && totalRead > maxLength) throw new IOException("Maximum data length from input exceeded (" + maxLength + ")");
			
			out.write(buf, 0, read);
		}
		
		if (closeStream) in.close();
		
		return out.toByteArray();
  }

  /**
   *  Scans for all resources matching the specified path pattern on the classpath.
   */
    
  static public String[] listResources(String pattern) throws IOException 
  {
  	return listResources(pattern, false);
  }
   
  static public String[] listResources(String pattern, boolean recurseDirs) throws IOException 
  {
  	return listResources(pattern, getClassPathLoader(), recurseDirs);
  }
          
  static public String[] listResources(String pattern, URLClassLoader cl) throws IOException 
  {
  	return listResources(pattern, cl, false);
  }
            
  static public String[] listResources(String pattern, URLClassLoader cl, boolean recurseDirs) throws IOException 
  {
  	return listResources(FileNameMatcher.createBasicFileNameMatcher(pattern, recurseDirs), cl);
  }
  
  /*
   *  Recursively processes all files found in the specified URL using the supplied FileNameMatcher
   *  to filter results. Any accepted file paths are added to the supplied Set object.
   */

  static private void processDirectory(Set urlSet, FileNameMatcher fnm, String rootUrl, String url)  
  {
  	 // Any failure ends this directory quietly. Paths already added stay in the set.
  	 try 
  	 {
  	 	// URLs carrying a fragment or query are not listed.
  	 	if (url.indexOf("#")>=0) return;
  	 	if (url.indexOf("?")>=0) return;
  	 	// Each level appends at least "/", so capping the path at 128 characters past the root
  	 	// also bounds recursion through listings that loop.
  	 	if (url.length()-rootUrl.length()>128) return;

  	 	// For a file: URL of a directory, this stream is a listing with one entry name per line.
  	 	BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
  	 	
  	 	for(;;)
  	 	{
  	 		String line = in.readLine();
  	 		
  	 		if (line==null) break;
  	 		
  	 		line = line.trim();
  	 		
  	 		// A blank line ends the whole listing rather than being skipped.
  	 		if (line.length()==0) break;
  	 		
  	 		// entries without a dot are treated as subdirectories
  	 		if (line.indexOf(".")<0) 
  	 		{
  	 			String dirName = line;
  	 			
  	 			// The trailing slash keeps url + name a directory URL, both for the next level and
  	 			// for the cut at 238.
  	 			if (!dirName.endsWith("/")) dirName += "/";
  	 			
  	 			processDirectory(urlSet, fnm, rootUrl, url + dirName);
  	 		}
  	 		else
  	 		{
  	 			// The path is relative to the root. Root "file:/app/classes/", url
  	 			// "file:/app/classes/org/" and line "a.xml" give "org/a.xml".
  	 			String filePath = (url + line).substring(rootUrl.length());
  	 			
  	 			if (fnm.acceptPath(filePath)) urlSet.add(filePath);
  	 		}  	 		
  	 	}
  	 	in.close();
    } 
    catch (Exception e) {}
  }
  
  /*
   *  Browse the whole local classloader, and match URLs using the specified FileNameMatcher
   */
 
  
  static public String[] listResources(FileNameMatcher fnm) throws IOException
  {
		return listResources(fnm, getClassPathLoader());
  }
  
  /*
   *  The class loader of the application as a URLClassLoader. Since Java 9 that loader is no
   *  URLClassLoader, so one over the entries of java.class.path is made instead.
   */
  
  static public URLClassLoader getClassPathLoader() throws IOException
  {
  	ClassLoader cl = ResourceUtils.class.getClassLoader();
  	if (cl instanceof URLClassLoader) return (URLClassLoader) cl;
  	
  	String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
  	URL[] urls = new URL[paths.length];
  	// toURI ends an existing directory's URI with "/", which processURL relies on to tell
  	// directories from JAR files.
  	for(int i=0; i<paths.length; i++) urls[i] = new File(paths[i]).toURI().toURL();
  	
  	return new URLClassLoader(urls, cl);
  }
  
  /*
   *  Browse the specified file (typically a JAR file), and match URLs using the specified FileNameMatcher
   */
  
  static public String[] listResources(FileNameMatcher fnm, File file) throws IOException
  {
  	return listResources(fnm, new URLClassLoader(new URL[] { file.toURI().toURL() }));
  }
  
  
  
  
  /*
   *  Browse the specified JAR file at the specified URL using the supplied FileNameMatcher
   *  to filter results. Any accepted file paths are added to the supplied Set object.
   */
  
  static private void processJarFile(FileNameMatcher fnm, String jarUrl, LinkedHashSet urlSet) throws IOException
  {
	  JarInputStream in = new JarInputStream(new URL(jarUrl).openStream());
	  ZipEntry zipEntry;
  	Manifest manifest = in.getManifest();
  	// Class-Path entries are space separated and resolved against the JAR's own directory. From
  	// "file:/app/lib/a.jar", "b.jar" becomes "file:/app/lib/b.jar". They are scanned before this
  	// JAR's own entries, so their paths come first in the set.
  	String classPath = manifest==null ? null : manifest.getMainAttributes().getValue("Class-Path");
  	
  	if (classPath!=null)
  	{
  		int p;
  		String rootJarUrl = jarUrl;
  		
  		if ((p = jarUrl.lastIndexOf("/"))>=0) rootJarUrl = jarUrl.substring(0, p);
  		
  		String subJarUrls[] = classPath.split(" ");
  		
  		for(int i=0; i<subJarUrls.length; i++)
  		{
  			String subJarUrl = subJarUrls[i].trim();
  			if (subJarUrl.length()==0) continue;
  			processURL(fnm, new URL(rootJarUrl + "/" + subJarUrl), urlSet);
  		}
  			
  			
  	}
  	  	
  	for(;;)
  	{
  		zipEntry = in.getNextEntry();
  		
  		if (zipEntry==null) break;
  		
  		if (zipEntry.isDirectory()) continue;
  		
  		String filePath = zipEntry.getName();
  		
  		if (fnm.acceptPath(filePath)) urlSet.add(filePath);  		
  	}
  	
  	in.close();
  }
  
  /*
   *  Processes the URL and calls the processDirectory or processJarFile method, depending on whether
   *  the URL ends with / (a directory) or not (a JAR file).
   */
  
  static private void processURL(FileNameMatcher fnm, URL url, LinkedHashSet urlSet)
  {
  	try 
  	{
  		// Decoding turns escapes such as %20 back into characters, and the slash replacement lets
  		// the "/" tests here and in processJarFile work on Windows paths.
  		String urlStr = URLDecoder.decode(url.toString(), "UTF-8").replace("\\", "/");
  		
    	// A trailing slash marks a directory. Anything else is opened as a JAR.
    	if (!urlStr.endsWith("/")) processJarFile(fnm, urlStr, urlSet);
  		else processDirectory(urlSet, fnm, urlStr, urlStr);
  		

  	} 
  	catch (Exception e) {}  	
  }

  /*
   *  Browse all URLs of the specified classloader, treating each one as a JAR file or a directory,
   *  and match the paths found using the specified FileNameMatcher
   */
  
  static public String[] listResources(FileNameMatcher fnm, URLClassLoader cl) throws IOException 
  { 	
  	// The set drops paths found in more than one classpath entry and keeps the order of first
  	// discovery.
  	LinkedHashSet set = new LinkedHashSet();
  	URL[] urls = cl.getURLs();
  	    	 	 	
  	for(int i=0; i<urls.length; i++) processURL(fnm, urls[i], set);
  	
  	String[] result = new String[set.size()];
  	
  	set.toArray(result);
  	
  	return result;
  }
  
  /*
   *  Keeps only newlines and printable ASCII characters, removing all others
   */
  
  static public StringBuffer removeUnprintableChars(CharSequence str)
  {
  	StringBuffer result = new StringBuffer();
  	
  	for(int i=0; i<str.length(); i++)
  	{
  		char c = str.charAt(i);
  		
  		// Tabs and carriage returns are dropped as well; only '\n' and codes 32 to 126 are kept.
  		if (c=='\n' || (c>=32 && c<=126)) result.append(c);
  	}
  	
  	return result;
  }
  
}
