package org.mivitec.client;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.mivitec.http.DirectoryHandler;
import org.mivitec.http.HTTPServer;
import org.mivitec.util.MyIPAddress;

public class LocalServer extends HTTPServer implements URLRedirector
{
	private int localServerPort;
	private InetAddress myAddress;

	static {
		// install the stream handler factory so URLs can be redirected.
		try {
			StreamHandlerFactory.install();
		}catch(Exception err) {
			System.out.println("WARNING: Could not install URL stream handler factory");
			err.printStackTrace();
		}
	}

	
	public LocalServer(int port) throws Exception {
		this(port, MyIPAddress.getLocalhost());
	}

	public LocalServer(int port, InetAddress addr) throws Exception {
        super(new DirectoryHandler(new File(System.getProperty("user.dir"))));
		// Registers before listening, so redirection applies from the moment the server accepts
		// connections.
		StreamHandlerFactory.getInstance().setURLRedirector(this);
		listenOn(port, addr);
		myAddress = addr;
		localServerPort = port;
    }


	/**
	 * Accept errors are dropped without any report.
	 */
	protected void errorOnSocketAccept(int port, boolean isSSL, Throwable err) {
		// ignored
	}

	public URL redirectURL(URL url) throws MalformedURLException {
		String urlStr = url.toString();
		if (urlStr.startsWith("http://mytest/")) {
			String newURLStr = "http://"+myAddress.getHostAddress()+":"+localServerPort+"/"+urlStr.substring(14);
			System.out.println("REDIRECT TO: "+newURLStr);
			return new URL(newURLStr);
		}else{
			return url;
		}
	}

	public static void main(String[] args) throws Exception {
		new LocalServer(88);
	}
}
