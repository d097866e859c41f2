package org.mivitec.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
public class NodeProxyTest
{
	// the node takes the handshake and one request, then drops the link
	@Test
	void socketIsClosedWhenTheNodeDropsTheConnection() throws Exception
	{
		// Loopback only, backlog 50, on a free port.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		try {
			MachineInfo info = new MachineInfo("node", 0, "127.0.0.1", ss.getLocalPort());
			// Constructing the handler connects; the reads below must follow the order in which it
			// writes the handshake.
			new NodeProxy(info).new SocketHandler(info);
			Socket s = ss.accept();
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals(NodeProxy.XANADU_MAGIC, in.readLong());
			assertEquals(NodeProxy.XANADU_VERSION, in.readUTF());
			assertFalse(in.readBoolean());
			assertEquals(0, in.readInt());
			// Ending our output makes the proxy read end of stream, as when the node drops the
			// link.
			s.shutdownOutput();
			assertEquals(-1, in.read()); // the proxy closed its end before it reconnects
			s.close();
		} finally {
			ss.close();
		}
	}
}
