package org.mivitec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 *  JarUtils builds jar files in memory from the resources of a class loader
 */

public class JarUtils 
{
  /*
   *  Creates a manifest with the specification and implementation title, version and vendor
   */
  
  static public Manifest createManifest(String title, String version, String vendor, String implTitle, String implVersion)
  {
  	Manifest manifest = new Manifest();
  	Attributes attr = manifest.getMainAttributes();
  	attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");
  	attr.put(Attributes.Name.SPECIFICATION_TITLE, title);
  	attr.put(Attributes.Name.SPECIFICATION_VERSION, version);
  	attr.put(Attributes.Name.SPECIFICATION_VENDOR, vendor);
  	attr.put(Attributes.Name.IMPLEMENTATION_TITLE, implTitle);
  	attr.put(Attributes.Name.IMPLEMENTATION_VERSION, implVersion);
  	return manifest;
  }
  
  /*
   *  Creates a jar holding every resource of the class loader that the FileNameMatcher accepts
   */
  
  static public byte[] createJar(Manifest manifest, FileNameMatcher matcher, URLClassLoader cl) throws IOException
  {
  	ByteArrayOutputStream bos = new ByteArrayOutputStream();
  	JarOutputStream jos = new JarOutputStream(bos, manifest);
  	String[] names = ResourceUtils.listResources(matcher, cl);
  	for(int i=0; i<names.length; i++)
  	{
  		byte[] raw = ResourceUtils.loadDataFromResource(names[i], cl);
  		jos.putNextEntry(new JarEntry(names[i]));
  		jos.write(raw);
  		jos.closeEntry();
  	}
  	jos.close();
  	return bos.toByteArray();
  }
}
