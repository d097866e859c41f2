package org.mivitec.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocketFactory;

// a plain TCP server: the socket-accepting half of org.mivitec.http.server.Server
public abstract class Server implements ThreadFactory {
	/**
	 * 500 threads are kept. Extra threads, up to 10000, end after 5 idle minutes. Reads on a
	 * connection time out after 30 seconds.
	 */
	private static final int CORE_THREAD_COUNT = 500;
	private static final int MAX_THREAD_COUNT = 10000;
	private static final long THREAD_KEEP_ALIVE = 1000L * 60L * 5L;
	private static final int DEFAULT_SOCKET_TIMEOUT = 1000*30;

	private volatile boolean closed;

	private ExecutorService executor;

	protected Server() {
		closed = false;
		executor = createThreadPool();
	}

	protected abstract boolean handleSocketStreams(InetAddress address, boolean secure, InputStream in, OutputStream out) throws IOException;

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}

	protected ExecutorService createThreadPool() {
		// With one queue slot, threads beyond the core 500 start as soon as the slot is taken.
		// Past 10000 threads, execute is refused.
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1, true);   // fair queue
		return new ThreadPoolExecutor(CORE_THREAD_COUNT, MAX_THREAD_COUNT, THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS, queue, this);
	}

	// *****************************************  Socket Handler  *******************************************
	class SocketHandler implements Runnable {
		private Socket socket;
		private boolean isSecure;
		private InetAddress clientAddress;

		SocketHandler(Socket socket, boolean isSecure) throws IOException {
			this.socket = socket;
			this.isSecure = isSecure;
			// An idle connection times out after 30 seconds. Before a request starts,
			// HTTPInputStream treats that as the end of the connection.
			socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
			// Small responses go out without Nagle delay.
			socket.setTcpNoDelay(true);
			clientAddress = socket.getInetAddress();
		}

		public void run() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				// keep serving on this connection until the handler gives it up
				while (handleSocketStreams(clientAddress, isSecure, in, out))
					out.flush();
				// Sends any remaining buffered output before the socket is closed.
				out.flush();
			} catch (Throwable t) {
				connectionError(clientAddress, isSecure, t);
			} finally {
				try {
					// The socket is closed whatever ended the loop.
					socket.close();
				} catch (Throwable t) {}
			}
		}
	}


	// ***************************************************************

	protected void connectionError(InetAddress clientIP, boolean secure, Throwable t) {
		// Only Errors are printed; ordinary exceptions from a connection are dropped.
		if (t instanceof Error) {
			System.out.println("*** ERROR IN SERVER (org.mivitec.http.Server)");
			t.printStackTrace();
		}
	}

	protected void errorOnSocketAccept(int port, boolean isSecure, Throwable t) {
		System.out.println("*** ERROR ON SOCKET ACCEPT (org.mivitec.http.Server)");
		t.printStackTrace();
		try {
			// A short pause so a repeating accept failure does not spin the thread.
			Thread.sleep(100L);
		} catch (Exception e) {}
	}

	// **************************************************************************

	public void listenOn(int port, boolean secure) throws IOException {
		ServerSocket ssocket = null;

		if (secure) {
			ssocket = SSLServerSocketFactory.getDefault().createServerSocket(port, 10000);
		} else {
			ssocket = new ServerSocket(port, 10000);			// large backlog!
		}
		startAcceptor(port, secure, null, ssocket);
	}

	public void listenOn(int port, InetAddress bind) throws IOException {
		startAcceptor(port, false, bind, new ServerSocket(port, 10000, bind));
	}

	private void startAcceptor(int port, boolean secure, InetAddress bind, ServerSocket ssocket) throws IOException {
		ssocket.setReuseAddress(true);
		// Accept waits at most 200 ms, so the loop checks closed at least that often.
		ssocket.setSoTimeout(200);

		Thread t = new Thread(new SocketAcceptor(port, secure, bind, ssocket));
		t.start();
	}

	public void close() {
		try {
			closed = true;
			// Interrupts handler threads. The acceptor stops within one accept timeout.
			executor.shutdownNow();
		} catch (Exception e) {}
	}

	// ------------------------------------- socket acceptor ----------------------------------
	class SocketAcceptor implements Runnable {
		private int port;
		private boolean isSecure;
		private InetAddress bind;
		private ServerSocket ssocket;

		SocketAcceptor(int port, boolean isSecure, InetAddress bind, ServerSocket ssocket) {
			this.port = port;
			this.isSecure = isSecure;
			this.bind = bind;
			this.ssocket = ssocket;
		}

		public void run() {
			try {
				Socket s = null;
				try {
					// Runs above handler threads so accepting keeps up under load. A failure to
					// raise the priority is ignored.
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				} catch (Exception e) {}

				while (!closed) {
					try {
						// Reset so the catch never closes a socket already handed to a handler. If
						// accept fails, closing null throws and is swallowed.
						s = null;
						s = ssocket.accept();
						// When the pool refuses the task, the catch below reports it and closes
						// the socket.
						executor.execute(new SocketHandler(s, isSecure));
					} catch (SocketTimeoutException ste) {
					} catch (Throwable t) {
						errorOnSocketAccept(port, isSecure, t);
						try {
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
						if (bind != null)
							listenOn(port, bind);
						else
							listenOn(port, isSecure);
					} catch (Throwable t) {}
				}

			}
		}
	}
}
