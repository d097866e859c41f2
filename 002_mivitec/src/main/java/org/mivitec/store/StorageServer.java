/*
 * Serves a DataStore over a binary socket protocol. Each connection starts with a handshake in
 * which the client sends the magic number and protocol version, and the server checks them and
 * echoes them back. The server then loops over one-byte commands to size, read or store data
 * blocks. Each request is answered with its response code or with EXCEPTION plus the error text;
 * output is flushed before each new command is read.
 */
package org.mivitec.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.mivitec.client.NetworkStore;
import org.mivitec.http.Server;
import org.mivitec.util.MyIPAddress;

public class StorageServer extends Server {

	public static final int DEFAULT_XANADU_PORT = 2001;
	
	public static final int MAX_DATA_BLOCK_SIZE = 10 * 1024 * 1024;		//10mb


	private DataStore store;
	
	public StorageServer(DataStore backingStore) {
		this.store = backingStore;
	}
	
	protected void connectionError(InetAddress address, boolean accept, Throwable e) {
		e.printStackTrace();
		
	}

	protected boolean handleSocketStreams(InetAddress address, boolean accept, InputStream in, OutputStream out) throws IOException {
		// Working buffer for one connection, grown to the largest block it has carried and reused
		// afterwards.
		byte buf[] = new byte[8192];
		DataInputStream din = new DataInputStream(in);
		DataOutputStream dout = new DataOutputStream(out);

		long magic = din.readLong();
		if (magic != NetworkStore.MAGIC_NUMBER )
			throw new IOException("Magic number mismatch");
		int version = din.readInt();
		if( version != NetworkStore.PROTOCOL_VERSION )
			throw new IOException("Wrong protocol version");
		
		dout.writeLong(NetworkStore.MAGIC_NUMBER);
		dout.writeInt(NetworkStore.PROTOCOL_VERSION);
		
		for(;;) {
			dout.flush();
			int cmd = -1;
			try {
                // Masking turns the end-of-stream result -1 into 255, the value handled below.
                cmd = 0xFF & din.read();
            } catch ( SocketTimeoutException ste ) {
                // A read timeout only means the client is idle, so the loop waits again.
                continue;
            }

			if (cmd == NetworkStore.CLOSE) {
				// echo the command back before dropping the connection
				dout.write(NetworkStore.CLOSE);
				dout.flush();
				return false;		// Ok so get rid of connection
			}

			// length request, answered with 20 or error code 1
			else if( cmd == NetworkStore.LENGTH_REQUEST) {
				long ref = din.readLong();
				int res = -1;
				try {
					res = store.getDataSize(ref);
				} catch (Exception e) {
					dout.write(NetworkStore.EXCEPTION);
					dout.writeUTF(e.toString());
					continue;
				}
				dout.write(NetworkStore.LENGTH_RESPONSE);
				dout.writeInt(res);
				continue;
			}

			// read request, answered with 21 or error code 1
			else if( cmd == NetworkStore.READ_REQUEST) {
				long ref = din.readLong();
				int len = din.readInt();
				int res = -1;
				try {
					int lenToRead = store.getDataSize(ref);
					if( lenToRead < 0 ) 
						throw new IOException("Unknown data reference " +
								Long.toHexString(ref));
					// len is the client's buffer size; a block larger than that is refused before
					// anything is read.
					if( lenToRead > len )
						throw new IOException("Supplied data buffer too small");
					if( lenToRead > buf.length )
						buf = new byte[lenToRead];

					res = store.readData(ref, buf, 0);
				} catch (Exception e) {
					dout.write(NetworkStore.EXCEPTION);
					dout.writeUTF(e.toString());
					continue;
				}
				dout.write(NetworkStore.READ_RESPONSE);
				dout.writeInt(res);
				if( res > 0 )
					dout.write(buf, 0, res);
				continue;
				
			}

			// store request, answered with 22 or error code 1
			else if( cmd == NetworkStore.WRITE_REQUEST) {
				int len = din.readInt();
				// Bad lengths throw instead of sending EXCEPTION, because the unread payload would
				// otherwise be taken as later commands.
				if( len < 0 ) {
					throw new IOException();
				}
				if( len > MAX_DATA_BLOCK_SIZE) {
					throw new IOException("data block too large");
				}
				if( len > buf.length )
					buf = new byte[len];

				din.readFully(buf, 0, len);
				long ref = 0;
				
				try {
					ref = store.storeData(buf, 0, len);
				} catch (Exception e) {
					dout.write(NetworkStore.EXCEPTION);
					dout.writeUTF(e.toString());
					continue;
				}
				dout.write(NetworkStore.WRITE_RESPONSE);
				dout.writeLong(ref);
				continue;
			}

			// disconnect, also seen at end of stream
			else if (cmd == 255) {
				return false;
			}
			
			else
				throw new IOException("Command not understood");
			
		}
	}

	
	public static void main(String[] args) throws Exception {
		// A lone argument is allowed only for an existing store file; a new file also needs the
		// size argument.
		if (args.length == 0 || (args.length == 1 && !new File(args[0]).exists())) {
			System.out
					.println("Usage: <Xanadu Data Storage File> <size in GB> [<network port>]");
			return;
		}
		
		File f = new File(args[0]);

		if (!f.exists())
			FileDataStore.formatNewStore(f,
					(Long.parseLong(args[1].trim()) * 1024 * 1024 * 1024),
					65536);

		int port = DEFAULT_XANADU_PORT;
		// The port argument is optional; if it is missing or not a number, the default is kept.
		try {
			port = Integer.parseInt(args[2]);
		} catch (Exception e) {
		}

		DataStore store = new FileDataStore(f);

		StorageServer server = new StorageServer(store);
		InetAddress host = MyIPAddress.getAddress();
		server.listenOn(port, host);
		System.out.println("Storage server listening on " + host + ":" + port);
	}
}
