package org.mivitec.client;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;

import netscape.javascript.JSObject;

import org.mivitec.http.HTTPHeaders;
import org.mivitec.util.Base64;

/**
 * This class handles the management of unique client IDs to save as cookies.<br />
 * <br />
 * N501 client IDs contain an MD5 hash of the network interfaces and random values in hex.
 */
public class ClientIDStore
{
	
	/**
	 * The clientstore file name is the same as the cookies are used. 
	 */
	public final static String CLIENT_STORE_FILE_NAME = "MivitecClientID";
	
	/**
	 * The codebase URI against which the persistent store name is resolved.
	 */
	private URI codebaseURI;
	
    /** 
     * The system context, which is also used as the Applet for JavaScript access.
     */
    private MivitecSystemContext context;
    
    /**
     * Reference to a running store state implementation.
     */
    private StoreImpl storeImpl;
    
    /**
     * Create the client ID store with the applet context.
     * @param context
     */
    public ClientIDStore(
    		MivitecSystemContext context) throws URISyntaxException
    {
    	//Save the base context
    	this.context = context;
    	//Convert the URL to a URI
    	codebaseURI = context.getCodeBase().toURI();
    	//Attepmt to create various store implementations based on state
    	try
    	{
    		// The stores are tried in order: browser cookie, then JNLP, then file. A store whose
    		// constructor throws leaves storeImpl null, so the next one is tried.
    		storeImpl = new JSObjectStore();
    	}
    	catch (Throwable t) {}
    	//If we couldn't use the jsobject store, try JNLP
    	try 
		{
    		if (storeImpl == null)
    			storeImpl = new JNLPObjectStore();
		}
		catch (Throwable t) {}
		//Finally, if JNLP failed, use a basic file store
		try
		{
			// BasicFileStore's constructor is empty, so this is the last fallback. If storeImpl
			// still ends up null, the privileged wrappers swallow the resulting
			// NullPointerException: reads return null and writes do nothing.
			if (storeImpl == null)
				storeImpl = new BasicFileStore();
		}
		catch (Throwable t) {}
    }

    /**
     * Utility method to create a hex string from raw bytes.
     * @param bytes
     * @return The created String instance
     */
    public static String getHexString(byte[] bytes)
    {
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < bytes.length; i++)
    	{
			// The mask is needed because a byte sign-extends on shift. For 0xAB (-85), >> 4 gives
			// -6, and & 0x0F turns it back into 0xA. Each byte always yields exactly two uppercase
			// digits, and an empty array yields "".
			buf.append(Integer.toHexString( 0x0F & (bytes[i] >> 4)).toUpperCase());
			buf.append(Integer.toHexString(0x0F & bytes[i]).toUpperCase());
    	}
    	return buf.toString();
    }
    
    /**
	 * This algorithm creates a hash of all the currently installed network interface
	 * names which are not virtual. This hash is as unique as the computing environment
	 * and consistent across Java restarts. This is a 128 bit hash.
	 * @return The hash, or "NO-NETWORK-DEVICES", if it could not be generated.
	 */
	public static String getNetworkInterfacesHash()
	{
		try
		{
			//The tree set orders the elements
			TreeSet<String> interfaceNames = new TreeSet<String>();
			//Enumerate the network interfaces and add them to the set
			Enumeration<NetworkInterface> interfaces = 
				NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements())
			{
				NetworkInterface nextNI = interfaces.nextElement();
				//If not virtual and not a loopback, add to list
				if (!nextNI.isVirtual() && !nextNI.isLoopback())
					interfaceNames.add(nextNI.getDisplayName());
			}
			//Append the names to the string buffer
			//Use a comma delimiter 
			StringBuffer sb = new StringBuffer();
			// The TreeSet sorts and removes duplicate display names, so the order in which the OS
			// lists interfaces does not change the hash. If no interface passes the filter, the
			// hash of the empty string is returned, not the fallback.
			Iterator<String> nameIterator = interfaceNames.iterator();
			while(nameIterator.hasNext())
			{
				// Every name gets a trailing comma, including the last. Changing the delimiter
				// changes the hash for the same machine.
				sb.append(nameIterator.next() + ",");
			}
			//Return MD5 of buffer
			return createHash(sb.toString());
		}
		catch (Throwable t)
		{
		}
		// Any failure while enumerating interfaces or hashing ends here, and this fixed text takes
		// the place of the hash in new IDs.
		return "NO-NETWORK-DEVICES";
	}
	
	/**
	 * Creates an MD5 hash of the given string.
	 * @param seed
	 * @return The MD5 hash of seed translated to base64 (128 bits).
	 */
	public static String createHash(String seed) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("md5");
		md5.update(seed.getBytes(HTTPHeaders.ASCII));
		// The 16-byte MD5 digest is returned Base64-encoded, not as hex.
		return Base64.toBase64(md5.digest());
	}
	
	/**
	 * Helper method to create a client unique ID. It is composed of the MD5 hash of all network interface
	 * components concatenated with random long values.
	 * @return The random UID
	 */
	public static String createUID()
	{
		String networkHash = getNetworkInterfacesHash();
		//Very strong entropy
		SecureRandom rand = new SecureRandom();
		long firstRandom = rand.nextLong();
		String firstRandomHex = Long.toHexString(firstRandom);
		//Put together a session ID (not like a server), don't bother using checksums
		String nUID =  networkHash + ":" + firstRandomHex;
		//A second random value, XORed with the current system time
		long secondRandom = rand.nextLong();
		// Long.toHexString drops leading zeros and writes negatives in two's complement, so each
		// random part is 1 to 16 hex digits. The two parts are joined with no separator.
		return nUID + Long.toHexString((secondRandom) ^ System.currentTimeMillis());
	}

	
	/**
	 * JSObject.getWindow(Applet) is gone from JDK 17: looked up reflectively, it fails as it does
	 * where no browser hosts the applet.
	 */
	static JSObject getWindow(Applet applet) throws Exception
	{
		return (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
	}

	/**
	 * Abstract class which must be instantiated to interface with stored cookie data. 
	 * See {@link JSObjectStore}, {@link JNLPObjectStore}, and {@link BasicFileStore}.
	 */
	abstract class StoreImpl
	{
		/**
		 * Deletes the value stored as the cookie by setClientID in a cross plat form way.
		 */
		abstract void deleteStoredClientID() throws Exception;
		
		/**
		 * Set the cookie with the given client ID.
		 * @param clientID
		 */
		abstract void setClientID(String clientID) throws Exception;
		
		/**
		 * Get the raw string value of the cookie, unparsed.
		 * @return The raw value or null if uninitialized.
		 */
		abstract String getRawClientID() throws Exception;
		
	}
	
	/**
	 * Store implementation which keeps the client ID in a browser cookie
	 * through the JavaScript document object.
	 */
	class JSObjectStore extends StoreImpl
	{
		/**
		 * The constructor only probes for a browser window. The exception from getWindow is what
		 * makes the constructor fall back to the next store.
		 */
		JSObjectStore() throws Exception
		{
			//Get the JSObject for the document object manipulation
			@SuppressWarnings("unused")
			JSObject window = getWindow((Applet) context);
		}
		
		/**
		 * Delete the stored client ID value by expiring it, this is not recommended.
		 */
		void deleteStoredClientID() throws Exception
		{
			//Get the JSObject
			JSObject window = getWindow((Applet) context);
			//Attempt to get the document property now
			JSObject document = (JSObject)window.getMember(
				"document");
			//Set the cookie value
			document.setMember(
				"cookie", 
				CLIENT_STORE_FILE_NAME + "=0000; expires=Thu, 01 Jan 1970 00:00:00 GMT");
		}
		
		/**
		 * Set the client ID.
		 */
		void setClientID(
			String cid) throws Exception
		{
			//Get the JSObject
			JSObject window = getWindow((Applet) context);
			//Attempt to get the document property now
			JSObject document = (JSObject)window.getMember(
					"document");
			//Use the cookie property
			//Set the cookie value
			document.setMember(
					"cookie", 
					CLIENT_STORE_FILE_NAME + "=" + java.net.URLEncoder.encode(cid, "UTF-8") + "; expires=Fri, 01 Jan 2038 00:00:00 GMT");
		}
		
		/**
		 * Get the raw client ID from the cookie, or null if none is set.
		 */
		String getRawClientID() throws Exception
		{
			//Get the JSObject
			JSObject window = getWindow((Applet) context);
			//Attempt to get the document property now
			JSObject document = (JSObject)window.getMember(
					"document");
			//Get the raw cookies object string data
			String allCookies = String.valueOf(document.getMember(
				"cookie"));
			//Cookie-specific prefix
			String CLIENT_STORE_FILE_NAME_CS = CLIENT_STORE_FILE_NAME + "=";
			//Break string into individual cookies
			String[] cookies = allCookies.split(";");
			//Loop through and find the mivitec client value
			for (int i = 0; i < cookies.length; i++)
			{
				String cookie = cookies[i].trim();
				// Matching on the name plus "=" keeps cookies whose names merely start with the
				// same text from matching. The first match wins.
				if (cookie.startsWith(CLIENT_STORE_FILE_NAME_CS))
				{
					String strVal = cookie.substring(
							CLIENT_STORE_FILE_NAME_CS.length()).trim();
					// The value is decoded because setClientID URL-encodes it when writing.
					return java.net.URLDecoder.decode(strVal, "UTF-8");
				}
			}
			// This is also reached when the cookie member is null, because String.valueOf turns it
			// into the text "null".
			return null;
		}
	}
	
	/**
	 * Implementation for JNLP supported versions of Java.
	 */
	class JNLPObjectStore extends StoreImpl 
	{
		/**
		 * Basic constructor to cause a runtime exception if JNLP is not available.
		 */
		JNLPObjectStore() throws Exception
		{
			//Use the persistence store from JNLP
			//This will cause an exception if required JNLP methods are not present
			@SuppressWarnings("unused")
			PersistenceService ps = (PersistenceService)ServiceManager.lookup(
				"javax.jnlp.PersistenceService");
		}

		/**
		 * Not recommended to do this, but if necessary, this implementation will 
		 * delete the persistent store entry.
		 */
		void deleteStoredClientID() throws Exception
		{
			//This is the name of the persistent data file
			URL theUrl = codebaseURI.resolve(
					CLIENT_STORE_FILE_NAME).toURL();		
			PersistenceService ps = (PersistenceService)ServiceManager.lookup(
				"javax.jnlp.PersistenceService");
			ps.delete(theUrl);
		}

		/**
		 * Write the client ID to the persistent store.
		 */
		void setClientID(
			String clientID) throws Exception 
		{
			//This is the name of the persistent data file
			URL theUrl = codebaseURI.resolve(
				CLIENT_STORE_FILE_NAME).toURL();		
			PersistenceService ps = (PersistenceService)ServiceManager.lookup(
					"javax.jnlp.PersistenceService");
			try
			{
				// The old entry is removed before create so that create starts from an empty
				// entry. If there is no entry yet, the exception is ignored.
				ps.delete(theUrl);
			}
			catch (Exception e){}
			//Create the file
			ps.create(theUrl, 0x1000);
			//Mark the entry as cached
			ps.setTag(theUrl, PersistenceService.CACHED);
			//Get an output stream for the file
			OutputStream os = ps.get(theUrl).getOutputStream(true);
			//Write the client ID plain text to the file
			
			//@TODO AES-256 encrypt the content plain text first to secure somewhat...
			os.write(clientID.getBytes(HTTPHeaders.ASCII));
			os.close();
		}

		/**
		 * Read the raw client ID from the persistent store.
		 */
		String getRawClientID() throws Exception
		{
			//This is the name of the persistent data file
			URL theUrl = codebaseURI.resolve(
				CLIENT_STORE_FILE_NAME).toURL();		
			PersistenceService ps = (PersistenceService)ServiceManager.lookup(
				"javax.jnlp.PersistenceService");
			InputStream is = ps.get(theUrl).getInputStream();
			// The buffer is 4096 bytes, the same size the entry is created with. The loop stops at
			// end of stream or when the buffer is full, so longer content is cut at 4096 bytes.
			byte[] buffer = new byte[0x1000];
			int bytesRead = 0;
			for (;;)
			{
				int nBytesRead = is.read(buffer, bytesRead, buffer.length-bytesRead);
				if (nBytesRead <= 0)
					break;
				bytesRead += nBytesRead;
			}
			//Close the stream
			is.close();
			//Parse into the string file format
			return new String(buffer, 0, bytesRead);
		}

	}
	
	/**
	 * Basic file store implementation
	 */
	class BasicFileStore extends StoreImpl
	{
		/**
		 * Constructor with no exception since it always works, more or less.
		 */
		BasicFileStore()
		{
		}
		
		/**
		 * Delete the file from the system.
		 */
		void deleteStoredClientID() throws Exception
		{
			// The relative name resolves against the process working directory. The boolean result
			// of delete is ignored.
			File f = new File(CLIENT_STORE_FILE_NAME);
			f.delete();
		}
		
		/**
		 * Set the client ID.
		 */
		void setClientID(
			String clientID) throws Exception 
		{
			//This is the name of the persistent data file
			FileOutputStream fos = new FileOutputStream(CLIENT_STORE_FILE_NAME);
			//Write the client ID plain text to the file
			//@TODO AES-256 encrypt the content plain text first to secure somewhat...
			fos.write(clientID.getBytes(HTTPHeaders.ASCII));
			fos.close();

		}

		/**
		 * Get the raw client ID stored in the file.
		 */
		String getRawClientID() throws Exception
		{
			//This is the name of the persistent data file
			FileInputStream fis = new FileInputStream(CLIENT_STORE_FILE_NAME);
			// Read the data from the file
			int bytesRead = 0;
			// As in the JNLP store, at most 4096 bytes are read. The bytes are decoded with the
			// platform default charset, although they were written as ASCII.
			byte[] buffer = new byte[0x1000];
			//Loop through until the end of the stream
			for (;;)
			{
				int nBytesRead = fis.read(buffer, bytesRead, buffer.length-bytesRead);
				if (nBytesRead <= 0)
					break;
				bytesRead += nBytesRead;
			}
			//Close the stream
			fis.close();
			//Parse into the string file format
			return new String(buffer, 0, bytesRead);
		}

	}

	public synchronized void deleteStoredClientID()
	{
		try
		{
			// The store call runs under doPrivileged, so only this code's own permissions are
			// checked for the cookie, JNLP or file access.
			AccessController.doPrivileged(
				new java.security.PrivilegedExceptionAction()
				{
					public Object run() throws Exception
					{
						storeImpl.deleteStoredClientID();
						return null;
					}
				}
			);
		}
		//Nothing really to be done
		catch (Throwable t){}
	}
	
	/**
	 * Store the client ID.
	 * @param idString
	 */
	private synchronized void setClientID(final String idString)
	{
		try
		{
			AccessController.doPrivileged(
				new java.security.PrivilegedExceptionAction()
				{
					public Object run() throws Exception
					{
						storeImpl.setClientID(idString);
						return null;
					}
				}
			);
		}
		//Nothing really to be done
		catch (Throwable t){}
	}
	
	/**
	 * Get the client ID if one exists.
	 * @return The client ID or null if not initialized.
	 */
	private String getRawClientID()
	{
		try
		{
			// Any failure, including a missing entry or file, becomes null, which the caller
			// treats as having no ID.
			return (String)AccessController.doPrivileged(
				new java.security.PrivilegedExceptionAction()
				{
					public Object run() throws Exception
					{
						return storeImpl.getRawClientID();
					}
				}
			);
		}
		//Nothing really to be done
		catch (Throwable t)
		{
			return null;
		}
	}
	
	/**
	 * Get or create a client ID.
	 * @return The new or existing client ID
	 */
	public String getOrCreateClientID()
	{
		try
		{
			String clientIDtoAttempt = getRawClientID();
			// A null from getRawClientID makes startsWith throw, and that exception, like the
			// explicit one, falls through to creating a new ID. A stored value is kept only if it
			// starts with "N501:" and has at least 15 characters (5 of prefix plus 10).
			if (!clientIDtoAttempt.startsWith("N501:") ||
				clientIDtoAttempt.length() < 10 + "N501:".length())
				throw new Exception();
			//Remove the prefix
			return clientIDtoAttempt.substring("N501:".length());
		}
		catch (Exception e)
		{
		}
		//If we get here, we must generate a new clientID value
		//If the ID is invalid, attempt to delete the ID persistence file
		deleteStoredClientID();
		// A new ID is created whenever the stored one is missing or invalid. It is returned
		// without the "N501:" prefix and is returned even if storing it fails.
		String uid = createUID();
		//When setting, set with the prefix
		setClientID("N501:" + uid);
		//Return the ID without the prefix
		return uid;
	}
}
