/*
 * Holds one MachineInfo, and its inner SocketHandler keeps a connection to that machine on a
 * thread of its own. The handler connects and sends a handshake of magic number, version string
 * and a false flag. It then loops, writing an increasing int counter and printing each UTF reply.
 * On any failure the socket is closed and the handler sleeps, then retries with a growing delay.
 */
package org.mivitec.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * This object talks to a single machine only, and maintains its own connections.
 */
public class NodeProxy {

    private MachineInfo info;

    public NodeProxy(MachineInfo info) {
        this.info = info;
    }


    protected void connectionError(SocketAddress sa, Throwable xx) {

    }

    public static final long XANADU_MAGIC = 272644376376372L;

    public static final String XANADU_VERSION = "1.0";

    /**
     * Handle socket
     */
    class SocketHandler implements Runnable {

        MachineInfo minfo;

        SocketHandler(MachineInfo minfo) {
            // maintains a socket
            // if at all possible
            this.minfo = minfo;
            // The thread starts inside the constructor, so run may begin before construction
            // returns; minfo is assigned first so run sees it.
            new Thread(this).start();
        }

        public void run() {
            // socket handling
            DataOutputStream dos;
            DataInputStream dis;
            int delay = 10;
            while (true) {
                Socket s = null;
                try {
                    s = new Socket(minfo.address, minfo.port);
                    // Relative weights for connection time, latency and bandwidth; latency gets
                    // the highest.
                    s.setPerformancePreferences(0, 2, 1); // prefer low latency
                    dos = new DataOutputStream(s.getOutputStream());
                    dos.writeLong(XANADU_MAGIC);
                    dos.writeUTF(XANADU_VERSION);
                    dos.writeBoolean(false);
                    dis = new DataInputStream(s.getInputStream());
                    // The backoff resets only after the handshake is written and both streams
                    // exist.
                    delay = 10;
                    int i = 0;
                    while (true) {
                        dos.writeInt(i++);
                        dos.flush();
                        String resp = dis.readUTF();
                        System.out.println("RESP " + resp);
                    }
                }
                catch (Throwable xx) {
                    // connection attempt failed? or connection died?
                    try {
                        if (s != null) {
                            s.close();
                        }
                        // delay and retry
                        Thread.sleep(delay);
                    }
                    catch (Exception xxx) {
                    }
                    // Sleep uses the old delay, then doubles it: 10, 20, 40 … 5120 ms, after which
                    // 10240 is capped to 10000.
                    delay = Math.min(10000, delay*2);
                }
            }
        }
    }

}
