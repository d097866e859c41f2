package org.mivitec.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Wraps the standard URL stream handlers so that connections can be redirected
 * by a registered URLRedirector before they are opened.
 */
public class StreamHandlerFactory implements URLStreamHandlerFactory
{
	private HashMap handlers = new HashMap();
	private volatile URLRedirector redirector;

    /**
     * Null until install() has run.
     */
    private static StreamHandlerFactory factory;

	// hook all the handler factories.
	public static void install() throws Exception {
        // The JVM accepts only one URLStreamHandlerFactory, so this can succeed only once per
        // process.
        factory = new StreamHandlerFactory();
		URL.setURLStreamHandlerFactory(factory);
	}

    private StreamHandlerFactory() {
    }

	public static StreamHandlerFactory getInstance() {
		return factory;
	}


	public void setURLRedirector(URLRedirector rdr) {
        redirector = rdr;
	}

    /**
     * Handlers are cached per protocol name, so each protocol's handler class is found and wrapped
     * only once.
     */
    public synchronized URLStreamHandler createURLStreamHandler(String protocol) {
		// try local first.
		URLStreamHandler rval = (URLStreamHandler)handlers.get(protocol);
		if (rval!=null) {
			return rval;
		}


		// look for a handler in the specified packages, falling back to the system class loader.
		String handlerPackages = System.getProperty("java.protocol.handler.pkgs");

		if (handlerPackages != "")
			handlerPackages = handlerPackages + "|";
		handlerPackages = handlerPackages + "sun.net.www.protocol";

		StringTokenizer packagePrefixes = new StringTokenizer(handlerPackages, "|");
		while (rval==null && packagePrefixes.hasMoreTokens()) {
			String packagePrefix=packagePrefixes.nextToken().trim ();
			try {
				String clsName = packagePrefix+"."+protocol+".Handler";
				Class cls = null;
				try {
					cls = Class.forName(clsName);
				}catch(ClassNotFoundException fnf) {
					cls = ClassLoader.getSystemClassLoader().loadClass(clsName);
				}
				rval = (URLStreamHandler) cls.newInstance();
			}catch (Exception err){
			}
		}
		// Returning null lets URL use its built-in handler unwrapped, so such URLs are never
		// redirected.
		if (rval==null) {
			// this will be the default.
			return null;
		}

		// wrap it in stream handler with the exact same behaviour, except URL redirection.
		rval = new StreamHandlerWrapper(rval);

		// cache globally.
		handlers.put(protocol, rval);
        return rval;
    }

	static class StreamHandlerWrapper extends URLStreamHandler
	{
		URLStreamHandler underlying;
		Method openConn;

		StreamHandlerWrapper(URLStreamHandler underly) {
			underlying = underly;
		}

		/**
		 * A null result or a MalformedURLException from the redirector keeps the original URL.
		 */
		protected URLConnection openConnection(URL url) throws java.io.IOException {

			URL redirectTo = null;
			try {
				if (factory.redirector!=null) {
					redirectTo = factory.redirector.redirectURL(url);
				}
			}catch(MalformedURLException err) {
				// keep the original URL
			}

			if (redirectTo!=null) {
				url = redirectTo;
			}
			// openConnection is protected, so it is called through reflection. getDeclaredMethod
			// finds it only if the handler's own class declares it.
			try {

				// resolve this on first use, and cache it.
				if (openConn==null) {
					openConn = underlying.getClass().getDeclaredMethod("openConnection", URL.class);
                    openConn.setAccessible(true);
				}

				return (URLConnection) openConn.invoke(underlying, url);
			}catch(InvocationTargetException err2) {
				// Unwraps the handler's own exception so callers see its cause rather than the
				// reflection wrapper.
				throw new IOException(err2.getCause());
			}catch(Exception err) {
				throw new IOException(err);
			}
		}

		// the wrapped handler's default port, so URLs without a port compare and hash as they do with it
		protected int getDefaultPort() {
			try {
				Method m = underlying.getClass().getDeclaredMethod("getDefaultPort");
				m.setAccessible(true);
				return ((Integer) m.invoke(underlying)).intValue();
			}catch(Exception err) {
				return super.getDefaultPort();
			}
		}
	}

}
