package org.mivitec.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
public class XORInputStreamTest
{
	@Test
	void returnsWhatArrivedWithoutWaitingForAFullBuffer() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			 Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
			 Socket peer = ss.accept())
		{
			// the peer sends a short message and then waits for the reply
			OutputStream out = peer.getOutputStream();
			out.write(new byte[] { 'h' ^ 10, 'i' ^ 10 });
			out.flush();
			client.setSoTimeout(5000);
			byte[] b = new byte[100];
			int n = new XORInputStream(client.getInputStream(), (byte) 10).read(b);
			assertEquals("hi", new String(b, 0, n));
		}
	}
}
