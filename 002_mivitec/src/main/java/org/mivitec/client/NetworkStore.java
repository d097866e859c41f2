/*
 * Client for a remote data store over one TCP socket. Each call writes a request byte with its
 * arguments and reads one response byte. An unexpected byte is followed by a UTF error message and
 * fails at once with IOException. Any other failure, including the first call before a socket
 * exists, triggers connect, and the request is resent, up to retries+1 times. Requests and connect
 * are synchronized on the store, so requests never interleave. close sets closed and wakes a
 * connect that is waiting.
 */
package org.mivitec.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.mivitec.store.DataStore;

public class  NetworkStore implements DataStore
{
	/**
	 * Sent with PROTOCOL_VERSION when connecting and expected back; a mismatch counts as a failed
	 * attempt.
	 */
	public static final long MAGIC_NUMBER = 1981255596L;
	public static final int PROTOCOL_VERSION = 6;


	public static final byte LENGTH_REQUEST = 10; // longref
	public static final byte READ_REQUEST = 11; // longref, int readLen
	public static final byte WRITE_REQUEST  = 12; // byteSeq
	public static final byte LENGTH_RESPONSE = 20; // int
	public static final byte READ_RESPONSE = 21; // bytes
	public static final byte WRITE_RESPONSE = 22; // longRef in response
	public static final byte CLOSE = 2;
	public static final byte EXCEPTION = 1;
	private Socket socket;
	private DataOutputStream dout;
	private DataInputStream din;

	private long rpcTimeout; // millis
	private InetAddress serverAddress;
	private int serverPort;
	private int retries;

	private volatile boolean closed;
    
	public  NetworkStore(InetAddress addr, int serverPort, long rpctimeoutmillis, int retries)
	{
		this.serverPort = serverPort;
		// At least 2 retries, so each request gets at least 3 attempts.
		this.retries = Math.max(2,retries);
		serverAddress = addr;
		// At least 5000 ms. It bounds the whole reconnect window and also each socket read.
		rpcTimeout = Math.max(5000, rpctimeoutmillis);
		closed = false;
	}

	private synchronized void connect() throws IOException {
		// attempt repeat reconnects until timeout exceeded.
		long deadline = System.currentTimeMillis()+rpcTimeout;

		// retry interval
		long curWait = 0;

		while(true) {
			try {
				// Any previous socket is closed before a new attempt. Errors here are ignored,
				// including when no socket exists yet.
				socket.close();
			}catch(Exception eat) {}
			if (closed) {
				throw new IOException("Store Closed");
			}
			long now = System.currentTimeMillis();
			if (now>deadline) {
				throw new IOException("Storage server unreachable");
			}
			try {
				// backoff strategy.
				curWait = Math.min(deadline-now, curWait);
				// Waits run 0, 200, 400, 800 ms and so on, never past the deadline. wait releases
				// the monitor, so close can run and its notifyAll ends the wait early.
				if (curWait>0) wait(curWait);
				if (closed) throw new Exception("store closed");

				socket = new Socket(serverAddress, serverPort);
				socket.setSoTimeout((int)rpcTimeout);
				socket.setTcpNoDelay(true);

				dout = new DataOutputStream(socket.getOutputStream());
				din = new DataInputStream(socket.getInputStream());
				// check magics.
				dout.writeLong(MAGIC_NUMBER);
				dout.writeInt(PROTOCOL_VERSION);
				dout.flush();
				if (din.readLong()!=MAGIC_NUMBER) throw new Exception();
				if (din.readInt()!=PROTOCOL_VERSION) throw new Exception();
				break;
			}catch(Throwable err) {
				curWait = Math.max(200,curWait*2);
			}
		}

		
	}


	public synchronized int getDataSize(long ref) throws IOException
	{
		if (ref==0) throw new IOException("Cannot use the null reference");
		if (closed) {
			throw new IOException("Store closed");
		}

		// Runs retries+1 attempts, with a reconnect after each one that fails.
		for(int i=0; i<=retries; i++) {
			try {
				dout.write(LENGTH_REQUEST);
				dout.writeLong(ref);
				dout.flush();

				// At stream end read() gives -1, so readUTF throws EOFException. That is treated
				// as a connection failure and retried, not reported as a server error.
				byte resp = (byte)din.read();
				if (resp!=LENGTH_RESPONSE) {
					throw new IllegalStateException(din.readUTF());
				}

				return din.readInt();

			}catch(IllegalStateException err) {
				throw new IOException(err.getMessage());

			}catch(Exception err) {
				connect();
			}
		}

		throw new IOException("Network store unavailable");
	}
	
	
	
	public synchronized int readData(long ref, byte[] buffer, int offset) throws IOException
	{
		if (closed) {
			throw new IOException("Store closed");
		}
		if (ref==0) {
			throw new NullPointerException("Cannot read from the null(=0) reference");
		}
		
		// The request asks for up to the rest of the buffer after offset; the count the server
		// returns decides how many bytes are read.
		int length = buffer.length-offset;
		if (length<0) throw new IOException("Offset out of range");
		
		for(int i=0; i<=retries; i++) {
			try {

				dout.write(READ_REQUEST);
				dout.writeLong(ref);
				dout.writeInt(length); // attempted read amount...
				dout.flush();

				byte resp = (byte)din.read();
				if (resp!=READ_RESPONSE) {
					throw new IllegalStateException(din.readUTF());
				}

				int amntRead = din.readInt();
				if (amntRead<0) throw new IllegalStateException("Negative read result");

				din.readFully(buffer, offset, amntRead);
				return amntRead;

			}catch(IllegalStateException err) {
				throw new IOException(err.getMessage());

			}catch(Exception err) {
				connect();
			}
		}

		throw new IOException("Network store unavailable");
		
	}

	public synchronized long storeData(byte[] buffer, int offset, int length) throws IOException
	{
		if (buffer==null) {
			throw new NullPointerException("Data buffer is null");
		}

		if (offset+length> buffer.length) {
			throw new IOException("Buffer too small for offset and length parameters");
		}

		length = Math.min(buffer.length-offset, length);
		
		if (closed) {
			throw new IOException("Store closed");
		}

		for(int i=0; i<=retries; i++) {
			try {
				dout.write(WRITE_REQUEST);
				dout.writeInt(length);
				dout.write(buffer, offset, length);
				dout.flush();

				byte resp = (byte)din.read();
				if (resp!=WRITE_RESPONSE) {
					throw new IllegalStateException(din.readUTF());
				}
				// The returned long is the reference for the stored data, used later by
				// getDataSize and readData.
				return din.readLong();

			}catch(IllegalStateException err) {
				throw new IOException(err.getMessage());

			}catch(Exception err) {
				connect();
			}
		}

		throw new IOException("Network store unavailable");
	}





	public void close() throws IOException {

		// Stays -1 if the store was never connected or the exchange fails.
		int resp = -1;
		try {
			synchronized(this) {
				closed = true;
				dout.write(CLOSE);
				dout.flush();
				resp = din.read();
				// Wakes a connect waiting in its backoff, so that it sees closed and throws.
				notifyAll();
			}
		}catch(Exception eat) {}
		
		try {
			socket.close();
		}catch(Exception eat) {}
		if (resp!=CLOSE && din!=null) {	// no handshake when never connected
			// On a connected store, a missing or wrong CLOSE reply surfaces here, after the socket
			// has been closed.
			throw new EOFException();
		}
	}
	
}
