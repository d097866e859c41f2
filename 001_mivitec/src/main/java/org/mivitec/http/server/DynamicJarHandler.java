/*
 * Serves a JAR built in memory from class-path resources. The constructors build or take a
 * manifest and pick a class loader: the class path from ResourceUtils, or a URLClassLoader over
 * one jar or directory. They then call createJar, which writes each resource that listResources
 * matches as an entry after the manifest. The bytes, an ETag computed from them and the JAR
 * content type go into the inherited rawData, eTag and contentType fields, and caching starts
 * switched off. mergeJars combines two JAR byte arrays, and the second one wins on duplicate
 * names.
 */
package org.mivitec.http.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.mivitec.http.HTTPHeaders;
import org.mivitec.util.ResourceUtils;

public class DynamicJarHandler extends StaticDataHandler {
  
  public DynamicJarHandler(String name, String specificationVendor, String specificationTitle, String implementationVersion, String mainClass, String resourceMatcher) throws IOException {
    this(createManifest(name, specificationVendor, specificationTitle, implementationVersion, mainClass), FileNameMatcher.createBasicFileNameMatcher(resourceMatcher));
  }

  public DynamicJarHandler(String name, String specificationVendor, String specificationTitle, String implementationVersion, String mainClass, String[] resourceMatchers) throws IOException {
    this(createManifest(name, specificationVendor, specificationTitle, implementationVersion, mainClass), FileNameMatcher.createBasicFileNameMatcher(resourceMatchers));
  }

  public DynamicJarHandler(String name, String specificationVendor, String specificationTitle, String implementationVersion, String mainClass, FileNameMatcher matcher) throws IOException {
    this(createManifest(name, specificationVendor, specificationTitle, implementationVersion, mainClass), matcher);
  }
  
  public DynamicJarHandler(Manifest manifest, FileNameMatcher matcher) throws IOException {
    this(manifest, matcher, ResourceUtils.getClassPathLoader());
  }

  public DynamicJarHandler(Manifest manifest, FileNameMatcher matcher, File baseJarFileOrResourcesDirectory) throws IOException {
    // A single-URL loader, so resources come from that jar or directory together with whatever its
    // parent loader supplies.
    this(manifest, matcher, new URLClassLoader(new URL[]{baseJarFileOrResourcesDirectory.toURI().toURL()}));
  }

  public DynamicJarHandler(Manifest manifest, FileNameMatcher matcher, URLClassLoader classloader) throws IOException {
    this.rawData = DynamicJarHandler.createJar(manifest, matcher, classloader);
    // The ETag depends only on the JAR bytes computed once here, so it stays fixed for this
    // handler.
    this.eTag = HTTPHeaders.createETag(rawData);
    this.contentType = "application/java-archive";
    // Called last, so the cache time is -1 until setJarCacheTime changes it.
    this.preventJarCache();
  }
  
  public void setJarCacheTime(int seconds) {
    this.setCacheTimeSeconds(seconds);
  }
  
  public void preventJarCache() {
    this.setCacheTimeSeconds(-1);
  }
  
  public byte[] getRawJarBytes() {
    return rawData;
  }
  
  /**
   * Writes the attributes as manifest text and parses it back. Build-Date uses the current time,
   * so each call yields a different manifest, and therefore different JAR bytes and ETag. The
   * trailing empty line ends the main section.
   */
  public static Manifest createManifest(String name, String specificationVendor, String specificationTitle, String implementationVersion, String mainClass) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(bos);
    out.println("Manifest-Version: 1.0");
    out.println("Name: " + name);
    out.println("Build-Date: " + new Date());
    out.println("Created-By: Mivitec");
    out.println("Specification-Title: " + specificationTitle);
    out.println("Specification-Vendor: " + specificationVendor);
    out.println("Implementation-Version: " + implementationVersion);
    out.println("Main-Class: " + mainClass);
    out.println("");
    out.flush();
    return new Manifest(new ByteArrayInputStream(bos.toByteArray()));
  }

  public static byte[] createJar(Manifest manifest, FileNameMatcher matcher) throws IOException {
    return createJar(manifest, matcher, ResourceUtils.getClassPathLoader());
  }
  
  public static byte[] createJar(Manifest manifest, FileNameMatcher matcher, File baseJarFileOrClassesDirectory) throws IOException {
    return createJar(manifest, matcher, new URLClassLoader(new URL[]{baseJarFileOrClassesDirectory.toURI().toURL()}));
  }

  /**
   * Entries follow the order listResources returns, and each resource is loaded whole into memory
   * before it is written.
   */
  public static byte[] createJar(Manifest manifest, FileNameMatcher matcher, URLClassLoader cl) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    JarOutputStream jos = new JarOutputStream(bos, manifest);
    String[] classNames = listResources(matcher, cl);
    for (int i = 0; i < classNames.length; i++) {
      byte[] raw = loadDataFromResource(classNames[i], cl);
      jos.putNextEntry(new JarEntry(classNames[i]));
      jos.write(raw);
      jos.flush();
      jos.closeEntry();
    }
    jos.close();
    return bos.toByteArray();
  }

  /**
   * Entries are keyed by name in a HashMap, so the output order is hash order rather than input
   * order; the manifest passed in is the one written.
   */
  public static byte[] mergeJars(Manifest manifest, byte[] baseJar, byte[] overridingJar) throws IOException {
    HashMap map = new HashMap();
    JarInputStream jis = new JarInputStream(new ByteArrayInputStream(baseJar));
    for (JarEntry ent; (ent = jis.getNextJarEntry()) != null; ) {
      // Reads the bytes of the current entry from the stream before moving to the next one.
      map.put(ent.getName(), loadDataFromStream(jis, -1, false));
    }
    // read last, so its entries replace the base jar's of the same name
    jis = new JarInputStream(new ByteArrayInputStream(overridingJar));
    for (JarEntry ent; (ent = jis.getNextJarEntry()) != null; ) {
      map.put(ent.getName(), loadDataFromStream(jis, -1, false));      
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    JarOutputStream jos = new JarOutputStream(bos, manifest);
    for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
      String name = (String) iter.next();
      byte[] raw = (byte[]) map.get(name);
      jos.putNextEntry(new JarEntry(name));
      jos.write(raw);
      jos.flush();
      jos.closeEntry();
    }
    jos.close();
    return bos.toByteArray();
  }
}
