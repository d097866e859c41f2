/*
 * Loads the client jar child-first, with this class's own loader as the parent, and decides what
 * loaded code may do. Local file code other than the jar, and code with no code source, gets
 * AllPermission. The jar itself and any non-file code get the URLClassLoader defaults plus a fixed
 * list of additions. These cover reading standard Java and OS properties, stopping threads,
 * exiting the VM, file read/write/delete under the current directory, listening on high localhost
 * ports, and connecting to or accepting from one permitted host.
 */
package org.mivitec.loader;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.PropertyPermission;

/**
 * This is the Client class loader that manages what the client is permitted to do.
 *  
 */
public class MivitecLauncherClassLoader extends URLClassLoader {
	private URL mivitecJarLocation;
	private String permittedHostName;
	
	MivitecLauncherClassLoader(URL mivitecJarLocation) { 
		// The permitted host defaults to the host the jar was fetched from.
		this(mivitecJarLocation, mivitecJarLocation.getHost());
	}

	MivitecLauncherClassLoader(URL mivitecJarLocation, String permittedHostName) { 
		super(new URL[] { mivitecJarLocation }, MivitecLauncherClassLoader.class.getClassLoader());
		this.mivitecJarLocation = mivitecJarLocation;
		this.permittedHostName = permittedHostName;
    }
	
	/**
	 * Reverse the class loader order so we can override any class with our own version.  
	 */
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Locking per class name keeps two threads from defining the same class at once.
		synchronized (getClassLoadingLock(name)) {
			Class c = findLoadedClass(name);
			if (c == null) {
				try {
					// The jar is searched first, and only classes it lacks come from the parent.
					c = findClass(name);
				} catch (ClassNotFoundException cnf) { 
				}
				if (c == null) {
					c = super.loadClass(name, false);
				}
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
	}

    
	 // this will get called when the class loader wants to know how to load
    // the class from a particular code source
    protected PermissionCollection getPermissions(CodeSource cs) {

		Permissions myPerms = new Permissions();
		myPerms.add(new AllPermission());
        
        // local code other than the client jar gets all permissions
        if (cs == null) return myPerms;
        URL csLoc = cs.getLocation();
		// Only local file code other than the client jar is unrestricted; the jar and remote code
		// fall through to the limited set.
		if (!csLoc.equals(this.mivitecJarLocation) && csLoc.getProtocol().equals("file"))
			return myPerms;

		// Starts from the URLClassLoader defaults for this code source before adding the entries
		// below.
		PermissionCollection superPerms = super.getPermissions(cs);
        
        // add code-source specific perms here:
        superPerms.add(new PropertyPermission("java.version", "read"));
        superPerms.add(new PropertyPermission("java.vendor", "read"));
        superPerms.add(new PropertyPermission("java.vendor.url", "read"));
        superPerms.add(new PropertyPermission("java.class.version", "read"));
        superPerms.add(new PropertyPermission("os.name", "read"));
        superPerms.add(new PropertyPermission("os.arch", "read"));
        superPerms.add(new PropertyPermission("os.version", "read"));
        superPerms.add(new PropertyPermission("file.separator", "read"));
        superPerms.add(new PropertyPermission("path.separator", "read"));
        superPerms.add(new PropertyPermission("line.separator", "read"));
        superPerms.add(new PropertyPermission("java.specification.version", "read"));
        superPerms.add(new PropertyPermission("java.specification.vendor", "read"));
        superPerms.add(new PropertyPermission("java.specification.name", "read"));
        superPerms.add(new PropertyPermission("java.vm.specification.version", "read"));
        superPerms.add(new PropertyPermission("java.vm.specification.vendor", "read"));
        superPerms.add(new PropertyPermission("java.vm.specification.name", "read"));
        superPerms.add(new PropertyPermission("java.vm.version", "read"));
        superPerms.add(new PropertyPermission("java.vm.vendor", "read"));
        superPerms.add(new PropertyPermission("java.vm.name", "read"));
        
        superPerms.add(new RuntimePermission("stopThread"));
        superPerms.add(new RuntimePermission("exitVM.*"));
        
        // "-" covers every file in the current directory and all its subdirectories.
        superPerms.add(new FilePermission("-", "read,write,delete"));
        // Any localhost port from 1024 upward.
        superPerms.add(new SocketPermission("localhost:1024-", "listen"));
        superPerms.add(new SocketPermission(permittedHostName, "connect, accept"));
        return superPerms;
    }
}
