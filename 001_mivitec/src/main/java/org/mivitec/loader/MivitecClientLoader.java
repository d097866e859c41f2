package org.mivitec.loader;

import java.io.File;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedExceptionAction;
import java.security.Security;

/**
 *  This is the main() class for the client.  It determines the best server to 
 *  get the client jnlp from, then uses its own ClassLoader to load the MivitecClientLauncher class,
 *  which launches the Mivitec Client and reloads it when the jnlp file changes.
 */
public class MivitecClientLoader extends URLClassLoader implements PrivilegedExceptionAction {
	private static String mainArgs[];
	private static URL jnlpLocation;

	/**
	 * No parent is given, so the system class loader is the parent. The jar on the classpath is
	 * therefore defined a second time here, child-first.
	 */
	private MivitecClientLoader(URL urls[]) {
		super(urls);
	}
	
	/**
	 * Grants all permissions to code loaded by this loader.
	 */
	protected PermissionCollection getPermissions(CodeSource codesource) {
        Permissions permissions = new Permissions();
        permissions.add(new AllPermission());
        return permissions;
	}

	/**
	 * Reverse the class loader order so we can override any class with our own version.  
	 */
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Classes from the loader jar are defined by this loader before the parent is asked, so
		// the launcher classes get the AllPermission domain above.
		Class c = findLoadedClass(name);
		if (c == null) {
			try {
				c = findClass(name);
			} catch (ClassNotFoundException cnf) { }
			if (c == null) c = super.loadClass(name, false);
		}
		if (resolve) resolveClass(c);
		return c;
	}

    public Object run() throws Exception {
    	// Loaded through this loader rather than by name, so the launcher and the classes it
    	// references belong to this loader.
    	Class mivitecLauncher = loadClass("org.mivitec.loader.MivitecClientLauncher");
        mivitecLauncher.getDeclaredMethod("launch", new Class[] { boolean.class, URL.class, String[].class } ).invoke(null, new Object[] { Boolean.FALSE, jnlpLocation, mainArgs });
        return null;
    }

   
    private static void setProperty(String name, String value) {
    	try {
    		System.setProperty(name, value);
    	} catch (Exception e) { }
    }

    private static void setSecurityProperty(String name, String value) {
    	try {
    		Security.setProperty(name, value);
    	} catch (Exception e) { }
    }
    
	
	public static void main(String args[]) throws Exception {
		// DNS results, both hits and failures, are cached for 300 s through both the system and
		// the security properties. A changed server address is therefore picked up within five
		// minutes.
		setProperty("java.awt.headless", "true");
		setProperty("sun.net.inetaddr.ttl", "300");
		setProperty("sun.net.inetaddr.negative.ttl", "300");
		setSecurityProperty("networkaddress.cache.ttl", "300");
		setSecurityProperty("networkaddress.cache.negative.ttl", "300");
		
		File userDir = new File(System.getProperty("user.dir"));
		File cacheDir = new File(userDir, "MivitecClientCache");
		if (!cacheDir.exists()) cacheDir.mkdirs();
		URLConnection.setDefaultAllowUserInteraction(false);
		// This is installed JVM-wide before any download, so the client jar and later fetches can
		// be served from disk.
		ResponseCache.setDefault(new MivitecClientURLCache(cacheDir));
		
		// Determine what server to pick and what jnlp should be used to launch it
		String newJNLPlocation = (new MivitecServerSelector(args)).getBestServerLocationWithRetries();
		System.out.println("--------------------");
		System.out.println("Auto Selected " + newJNLPlocation);
		jnlpLocation = new URL(newJNLPlocation);

        // The launcher classes are reloaded from the same jar this class came from.
        URL loaderJar = MivitecClientLoader.class.getProtectionDomain().getCodeSource().getLocation();
        if (loaderJar == null) {
            System.err.println("No protection domain for main code");
            System.exit(1);
        }
        URL classpath[] = new URL[] {  loaderJar };
        MivitecClientLoader loader = new MivitecClientLoader(classpath);
        // The context loader is set before the launcher runs, so code that looks up classes
        // through it finds the reloaded versions.
        Thread.currentThread().setContextClassLoader(loader);
        mainArgs = args;
        AccessController.doPrivileged(loader);        
    }
}
