/*
 * Runs an HTTP and HTTPS server. listenOn opens a server socket per port and starts a
 * SocketAcceptor thread, which hands each accepted connection to the shared thread pool as an
 * HTTPSocketHandler. The handler reads requests off the connection in a loop and asks the
 * configured HTTPRequestFilter for a handler for each one. That handler writes the response, and
 * the loop runs until the client or the handler ends the connection. Acceptors poll the volatile
 * closed flag to stop. main builds a file-serving server from command-line arguments.
 */
package org.mivitec.http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;
import org.mivitec.util.ArgProcessor;
import org.mivitec.util.DebugInputStream;
import org.mivitec.util.DebugOutputStream;

public class Server implements ThreadFactory {
	/**
	 * With a one-slot queue, the pool runs up to 500 connections on core threads and queues one
	 * more. It then grows to 10000 threads; past that, execute throws and the acceptor closes the
	 * socket.
	 */
	private static final int CORE_THREAD_COUNT = 500;
	private static final int MAX_THREAD_COUNT = 10000;
	/**
	 * Five minutes in milliseconds; idle threads above the core count end after this long.
	 */
	private static final long THREAD_KEEP_ALIVE = 1000L * 60L * 5L;
	private static final int DEFAULT_SOCKET_TIMEOUT = 1000*30;
	private static final int RECEIVE_BUFFER_SIZE = 64*1024;
	private static final int SEND_BUFFER_SIZE = 64*1024;

	/**
	 * Volatile because threads that set up connections read it through getDefaultSocketTimeout.
	 */
	private volatile int timeout;
	/**
	 * Set by close and polled by every acceptor loop, so it must be visible across threads.
	 */
	private volatile boolean closed;

	private HTTPRequestFilter filter;
	private ExecutorService executor;
	/**
	 * Built once and written to every connection that needs it; nothing changes it after the
	 * constructor.
	 */
	private HTTPResponseHeaders continueResponse;
	private int receiveBufferSize;
	private int sendBufferSize;
	private boolean debugExceptions;
	private boolean debugInboundNetwork;
	private boolean debugOutboundNetwork;
	private boolean debugInboundHTTP;
	private boolean debugOutboundHTTP;

	public Server(HTTPRequestHandler handler) throws Exception {
		this(new DefaultHTTPRequestFilter(handler));
	}

	public Server(HTTPRequestFilter filter) throws Exception {
		this.filter = filter;

		closed = false;

		receiveBufferSize = RECEIVE_BUFFER_SIZE;
		sendBufferSize = SEND_BUFFER_SIZE;
		timeout = DEFAULT_SOCKET_TIMEOUT;
		debugExceptions = false;
		debugOutboundNetwork = false;
		debugInboundNetwork = false;
		debugOutboundHTTP = false;
		debugInboundHTTP = false;

		continueResponse = new HTTPResponseHeaders();
		continueResponse.configureAsContinue();

		executor = createThreadPool();
	}

	public void setPrintExceptionsMode(boolean debug) {
		debugExceptions = debug;
	}

	public void setNetworkDebugMode(boolean debugInboundNetwork, boolean debugOutboundNetwork, boolean debugInboundHTTP, boolean debugOutboundHTTP) {
		this.debugInboundNetwork = debugInboundNetwork;
		this.debugOutboundNetwork = debugOutboundNetwork;
		this.debugInboundHTTP = debugInboundHTTP;
		this.debugOutboundHTTP = debugOutboundHTTP;
	}

	public void setSocketBufferSizes(int receiveBufferSize, int sendBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * The pool creates its workers here, at normal priority.
	 */
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}

	protected ExecutorService createThreadPool() {
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1, true);   // fair queue
		return new ThreadPoolExecutor(CORE_THREAD_COUNT, MAX_THREAD_COUNT, THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS, queue, this);
	}

	// *****************************************  Socket Handler  *******************************************
	class HTTPSocketHandler implements Runnable {
		private Socket socket;
		private boolean isSecure;
		private InetAddress clientAddress;

		HTTPSocketHandler(Socket socket, boolean isSecure) throws IOException {
			this.socket = socket;
			this.isSecure = isSecure;
			// At least one second, whatever the configured timeout; blocked reads on this socket
			// fail after that long.
			socket.setSoTimeout(Math.max(1000, getDefaultSocketTimeout()));
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setTcpNoDelay(true);
			clientAddress = socket.getInetAddress();
		}

		void close() {
			try {
				socket.close();
			} catch (Exception e) {}
		}

		public void run() {
			// Headers are printed only when raw stream dumping for the same direction is off.
			boolean dbgInHead = debugInboundHTTP && !debugInboundNetwork;
			boolean dbgOutHead = debugOutboundHTTP && !debugOutboundNetwork;

			try {
				try {
					OutputStream os = socket.getOutputStream();
					InputStream is = socket.getInputStream();
					if (debugInboundNetwork) {
						is = new DebugInputStream(is);
					}
					if (debugOutboundNetwork) {
						os = new DebugOutputStream(os);
					}
					// One header object is reused for every request on this connection, and each
					// request's headers are read into it.
					HTTPRequestHeaders headers = new HTTPRequestHeaders();
					HTTPResponse response;
					boolean finished;
					InetAddress remoteAddr = socket.getInetAddress();
					boolean isHttps = socket instanceof SSLSocket;
					// keep serving requests on this connection until it is to be closed
					do {
						headers.readMainLine(is);
						headers.readHTTPKeyValuePairs(is);
						if (dbgInHead) {
							System.out.println("FROM: " + remoteAddr);
							headers.print();
						}
						// HTTP/1.1 clients that ask to continue, and every HTTP/1.1 POST, get the
						// interim response before the handler reads the body; the flush sends it
						// at once.
						if (headers.isHTTP11() && (headers.expectsContinueResponse() || headers.isPost())) {
							continueResponse.print(os);
							if (dbgOutHead) {
								continueResponse.print();
							}
							os.flush();
						}

						String relativeURL = headers.getRelativeURL();
						// A request that asks to close the connection is still served, but its
						// response gets a close header and the loop ends afterward.
						finished = headers.closeConnection();
						HTTPRequestHandler handler = filter.findHandler(headers.getMethod(), relativeURL, headers.isHTTP11(), isHttps, remoteAddr);
						if (handler != null) {
							HTTPRequest request = new HTTPRequest(headers, is);
							response = new HTTPResponse(os);
							if (finished)
								response.getHeaders().setConnectionClose();
							handler.handleRequest(remoteAddr, request, response);
							// Handlers may leave their output stream open; it is closed here
							// before the next request is read.
							OutputStream respOS = response.getOutputStream();
							if (respOS != null)
								respOS.close();
							os.flush();
							if (dbgOutHead)
								response.getHeaders().print();
							// The handler can also end the connection through the response's
							// finish flag.
							finished = finished || response.isFinish();
						} else {
							finished = true;
							// An unmatched URL ends the connection: the exception is caught below
							// and passed to connectionError.
							throw new IOException("No handler found for " + relativeURL);
						}
					} while (!finished); 
				} catch (Throwable t) {
					close();
					connectionError(clientAddress, t);
				}
			} finally {
				try {
					// Errors here are ignored, since the catch block above may already have closed
					// the socket.
					socket.shutdownInput();
				} catch (Throwable t) {}
				try {
					socket.shutdownOutput();
				} catch (Throwable t) {}
				close();
			}
		}
	}


	// ***************************************************************

	protected void connectionError(InetAddress clientIP, Throwable t) {
		// Errors are always printed; other throwables only when exception printing is on.
		if (t instanceof Error) {
			System.out.println("*** ERROR IN SERVER (org.mivitec.http.server.Server)");
			t.printStackTrace();
		} else if (debugExceptions) {
			t.printStackTrace();
		}
	}

	protected void socketAccepted(Socket s) {

	}

	protected void errorOnSocketAccept(int port, boolean isSecure, Throwable t) {
		System.out.println("*** ERROR ON SOCKET ACCEPT (org.mivitec.http.server.Server)");
		t.printStackTrace();
		try {
			// A short pause so that a failure repeating on every accept does not spin the acceptor
			// loop.
			Thread.sleep(100L);
		} catch (Exception e) {}
	}

	// **************************************************************************

	protected void setDefaultSocketTimeout(int millis) {
		timeout = millis;
	}

	public int getDefaultSocketTimeout() {
		return timeout;
	}

	public void listenOn(int port) throws IOException {

		listenOn(port, false);
	}

	public void listenOn(int port, boolean secure) throws IOException {
		ServerSocket ssocket = null;

		if (secure) {
			// Both kinds of socket get a backlog of 10000 pending connections; the default secure
			// factory takes its keystore from the javax.net.ssl properties set in main.
			ssocket = SSLServerSocketFactory.getDefault().createServerSocket(port, 10000);
		} else {
			ssocket = new ServerSocket(port, 10000);			// large backlog!
		}
		ssocket.setReuseAddress(true);
		// Accept wakes every 200 ms on a timeout so the acceptor can check the closed flag.
		ssocket.setSoTimeout(200);
		ssocket.setReceiveBufferSize(receiveBufferSize);

		// Each listened port gets its own acceptor thread.
		Thread t = new Thread(new SocketAcceptor(port, secure, ssocket));
		t.start();
	}

	public void close() {
		try {
			closed = true;
			// shutdownNow interrupts the worker threads; acceptors see the flag within one 200 ms
			// accept timeout and close their server sockets.
			executor.shutdownNow();
		} catch (Exception e) {}
	}

	// ------------------------------------- socket acceptor ----------------------------------
	class SocketAcceptor implements Runnable {
		private int port;
		private boolean isSecure;
		private ServerSocket ssocket;

		SocketAcceptor(int port, boolean isSecure, ServerSocket ssocket) {
			this.port = port;
			this.isSecure = isSecure;
			this.ssocket = ssocket;
		}

		public void run() {
			try {
				Socket s = null;
				try {
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				} catch (Exception e) {}

				while (!closed) {
					try {
						s = null;
						// Reset first so the catch block below never closes the previous
						// connection's socket.
						s = ssocket.accept();
						socketAccepted(s);
						executor.execute(new HTTPSocketHandler(s, isSecure));
					} catch (SocketTimeoutException ste) {
					} catch (Throwable t) {
						errorOnSocketAccept(port, isSecure, t);
						try {
							// s is still null when accept itself failed; the resulting
							// NullPointerException is swallowed.
							s.close();
						} catch (Exception e) {}
					}
				}
			} finally {
				try {
					ssocket.close();
				} catch (Throwable t) {}

				// restart listening unless the server was closed deliberately
				if (!closed) {
					System.out.println("WARNING: Socket Acceptor thread Exited");
					try {
						// listenOn opens a fresh server socket and starts a new acceptor thread
						// for the same port.
						listenOn(port, isSecure);
					} catch (Throwable t) {}
				}

			}
		}
	}


	// -----------------------------------------------test/app server code--------------------------------

	public static void main(String[] args) throws Exception {
		// Successful DNS lookups are cached for 3600 seconds, one hour.
		Security.setProperty("networkaddress.cache.ttl" , "3600");

		int httpPort = ArgProcessor.extractIntArg(args, "port", 80);
		int httpsPort = ArgProcessor.extractIntArg(args, "sslport", -1);
		// The web root is relative to the working directory with doubled slashes collapsed, e.g.
		// "/site" under "/srv" gives "/srv//site", then "/srv/site".
		String webroot = System.getProperty("user.dir") + "/" + ArgProcessor.scanArgs(args, "webroot", "");
		webroot = webroot.replace("//", "/");

		boolean useCache = ArgProcessor.checkForFlag(args, "useCache");
		boolean fileUploadEnabled = ArgProcessor.checkForFlag(args, "allowUpload");
		boolean fileDeleteEnabled = ArgProcessor.checkForFlag(args, "allowDeletion");
		boolean debug = ArgProcessor.checkForFlag(args, "debug");
		boolean debugInbound = ArgProcessor.checkForFlag(args, "debugInbound");
		boolean debugOutbound = ArgProcessor.checkForFlag(args, "debugOutbound");
		boolean exceptions = ArgProcessor.checkForFlag(args, "exceptions");
		int cacheForMins = ArgProcessor.extractIntArg(args, "cacheFor", 60);
		int maxFileUploadMB = ArgProcessor.extractIntArg(args, "maxUpload", 8);
		int socketTimeout = ArgProcessor.extractIntArg(args, "timeout", 30*1000);
		// small values are taken as seconds
		if (socketTimeout < 1000) {
			// E.g. a timeout of 45 becomes 45000 ms, while 45000 is kept as is.
			socketTimeout *= 1000;
		}

		// default Mivitec SSL keystore:
		System.setProperty("javax.net.ssl.keyStore", ArgProcessor.scanArgs(args, "keyStore", "MivitecKeyStore"));
		// Set before the first SSL server socket is created, since the default SSL factory reads
		// these properties then.
		System.setProperty("javax.net.ssl.keyStorePassword", ArgProcessor.scanArgs(args, "keyStorePassword", "password"));

		DirectoryHandler dirHandler = null;
		FileUploadHandler fileUploadHandler = null;

		if (fileUploadEnabled) {
			fileUploadHandler = new FileUploadHandler(new File(webroot), fileDeleteEnabled, useCache);
			// small values are taken as megabytes
			if (maxFileUploadMB < 1024)
				maxFileUploadMB *= (1024*1024);
			// E.g. the default of 8 becomes 8*1024*1024 = 8388608 bytes.
			fileUploadHandler.setMaxUploadSize(maxFileUploadMB);
			dirHandler = fileUploadHandler;
		} else {
			dirHandler = new DirectoryHandler(new File(webroot), useCache);
		}
		// cacheFor is in minutes; the default of 60 becomes 3600 seconds.
		dirHandler.setCacheTime(cacheForMins*60);

		Server server;
		String defaultFileName = ArgProcessor.scanArgs(args, "index", null);
		if (defaultFileName != null) {
			File root = new File(webroot);
			File defFile = new File(root, defaultFileName);
			// The index file is read fully at startup, so later edits to it are not served; a
			// missing file makes main throw.
			byte[] data = AbstractHTTPRequestHandler.loadDataFromStream(new FileInputStream(defFile));
			StaticURLFilter defFilter = new StaticURLFilter("/", new StaticDataHandler(data));
			// Only the exact URL "/" gets the index data; every other URL falls through to the
			// directory handler.
			HTTPRequestFilter[] filters = new HTTPRequestFilter[] {
				defFilter,
				new DefaultHTTPRequestFilter(dirHandler)
			};
			OrderedHTTPRequestFilter filter = new OrderedHTTPRequestFilter(filters);
			server = new Server(filter);
		} else {
			server = new Server(dirHandler);
		} 
		server.setDefaultSocketTimeout(socketTimeout);
		// Raw stream dumping stays off; the debug flags only turn on header printing.
		server.setNetworkDebugMode(false, false, debug || debugInbound, debug || debugOutbound);
		server.setPrintExceptionsMode(debug || exceptions);

		server.listenOn(httpPort, false);
		// HTTPS is served only when an sslport above zero is given.
		if (httpsPort > 0)
			server.listenOn(httpsPort, true);
	}
}
