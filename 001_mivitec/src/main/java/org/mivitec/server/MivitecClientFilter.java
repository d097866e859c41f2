/*
 * Relays external HTTP requests to remote clients that connect out to this server and keep
 * "listen" requests open. findHandler reads a clientID and password hash from the query string and
 * creates or reuses one ClientHandler per pair, stored in the shared sessionIndex.
 * handleInboundHTTPRequest then hands each external request to one of that client's waiting
 * listeners and retries with a growing pause until one takes it or the service timeout runs out.
 * The client must first send hello (plain, returns an RSA public key and a nonce), then login
 * (session key under RSA, details under Triple DES), after which poll, listen, response and logout
 * packets are encrypted. A background Sweeper closes and removes handlers whose allocation is gone
 * or that have been idle too long.
 */
package org.mivitec.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.mivitec.client.RootContainer;
import org.mivitec.http.HTTPRequest;
import org.mivitec.http.HTTPRequestHeaders;
import org.mivitec.http.HTTPResponse;
import org.mivitec.http.HTTPResponseHeaders;
import org.mivitec.http.server.HTTPRequestFilter;
import org.mivitec.http.server.HTTPRequestHandler;
import org.mivitec.server.ClientRegistry.ClientInfo;
import org.mivitec.util.ProtocolPacket;
import org.mivitec.util.TripleDES;
import org.mivitec.util.XORInputStream;

/**
 * 
 * This is the HTTPRequest handler for clients.
 * 
 */

public class MivitecClientFilter implements HTTPRequestFilter {

    public static final int MAX_LISTENERS = 10;
    /**
     * Used twice: as the lease length passed to allocateClientInfo at login, and as the idle limit
     * after which the Sweeper drops a handler (1000 * 60 * 20 = 1,200,000 ms).
     */
    public static final long DEFAULT_SESSION_TIMEOUT = 1000 * 60 * 20; // 20 mins
    public static final long MIN_ERROR_DELAY = 1000;
    public static final long MAX_ERROR_DELAY = 1000 * 16;
    /**
     * Once the client has accepted an external request, the requester waits at most this long
     * after the last recorded activity on that listener before failing it.
     */
    public static final long CLIENT_TIMEOUT = 30000;
    
    /**
     * The key pair belongs to this filter instance and is shared by every ClientHandler; pubEnc is
     * the encoded public key sent to clients in hello replies.
     */
    private PublicKey pub;
    private PrivateKey priv;
    private byte [] pubEnc;
    /**
     * Source of the random padding placed in front of every encrypted packet.
     */
    private SecureRandom secureRandom = new SecureRandom();
    /**
     * A single RSA cipher shared by all handlers; handleLogin synchronizes on it because a Cipher
     * instance keeps state between init and doFinal.
     */
    private Cipher publicKeyDecrypter;
    /**
     * Maps clientID + password-hash strings to ClientHandler; every read and write is done inside
     * synchronized(sessionIndex).
     */
    private HashMap sessionIndex;
    
    /**
     * A new 1024-bit RSA pair is generated each time the filter is built, so a client's hello must
     * come from this instance for its login to decrypt.
     */
    public MivitecClientFilter() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(1024);
        KeyPair keys = keyGen.generateKeyPair();
        pub = keys.getPublic();
        priv = keys.getPrivate();
        pubEnc = pub.getEncoded();
        publicKeyDecrypter = Cipher.getInstance("RSA");
        publicKeyDecrypter.init(Cipher.DECRYPT_MODE, priv);
        sessionIndex = new HashMap();
        // The Sweeper loops forever; it is started once per filter instance.
        new Thread(new Sweeper()).start();
    }
    
    /**
     * Method returns an array of all the client handlers (regardless whether they are allocated or not).
     * It sorts them (smallest first) into alphabetical order where unallocated handlers are placed
     * at the beginning of the array.
     * 
     * @return Array of MivitecClientFilter.ClientHandler currently in the system.
     */
    public ClientHandler [] getClientList() {
        // The values are copied out under the lock so the sort runs without holding up findHandler
        // or logout.
        ClientHandler [] sorted = null;
        synchronized(sessionIndex) {
            sorted = new ClientHandler[sessionIndex.size()];
            sessionIndex.values().toArray(sorted);
        }
        // Uses ClientHandler.compareTo, which puts handlers without a clientInfo first and orders
        // the rest by alias.
        Arrays.sort(sorted);
        return sorted;
    }
    
    /**
     * Refreshes the idle timer that the Sweeper checks; returns false when no handler is
     * registered under the same id + hash key that findHandler builds.
     */
    public boolean setClientHandlerActive(ClientInfo ci) {
        ClientHandler ch = null;
        String clientIndex = ci.getID() + ci.getPasswordHash();
        synchronized(sessionIndex) {
           ch = (ClientHandler)sessionIndex.get(clientIndex);
        }
        if(ch==null) return false;
        ch.lastActive = System.currentTimeMillis();
        return true;
    }

    /**
     * Blocks the external requester's thread until a client listener has fully answered, or sends
     * the server-status redirect when the client has no handler or the service timeout ends first.
     */
    public void handleInboundHTTPRequest(String serviceID, ClientInfo ci, int serviceTimeout, InetAddress address, HTTPRequest req, HTTPResponse res) throws IOException {
        long bk = 0;
        long startTime = System.currentTimeMillis();
        String clientIndex = ci.getID() + ci.getPasswordHash();
        // A request that is not HTTP/1.1 gets the finish flag so its connection closes after this
        // response.
        if (!req.getHeaders().isHTTP11()) res.setFinishFlag(); // TODO enable/disable close connection?
        ClientHandler ch;
        while (true) {
            ch = null;
            // The handler is looked up again on every pass, so a logout or sweep during the wait
            // sends this request down the offline path.
            synchronized (sessionIndex) {
                ch = (ClientHandler)sessionIndex.get(clientIndex);
            }
            if (ch == null) {
                MivitecServer.getRedirectToServerStatus().handleRequest(address, req, res);
                MivitecServer.logMessage(ci.getAlias(), "CLIENT_OFFLINE", address, URLEncoder.encode(req.getRequestURL(), "UTF-8"));
                return; // no client connected - fail
            }
            // The time left is measured from the start of this call and becomes the listener's
            // wait limit, so retries share one overall budget.
            long timeRemaining = serviceTimeout - (System.currentTimeMillis()-startTime);
            // True only when a listener saw its response complete; false means no listener
            // matched, the listener was taken or requeued, or its wait ran out.
            if (ch.handleIncomingRequest(serviceID, timeRemaining, address, req, res)) return; // request complete
            // The check comes after the attempt, so at least one try is made even when
            // serviceTimeout is zero or negative.
            if ((timeRemaining) <= 0) {
                MivitecServer.getRedirectToServerStatus().handleRequest(address, req, res);
                MivitecServer.logMessage(ci.getAlias(), "CLIENT_OFFLINE", address, URLEncoder.encode(req.getRequestURL(), "UTF-8"));
                return; // not in time limit
            }
            
            // could not handle request (maybe no listeners) - snooze
            try {
                // The pause grows 200, 400, 600, 800, then stays at 1000 ms, and is capped by the
                // time left; with a 3000 ms budget, tries happen near 0, 200, 600, 1200, 2000 and
                // 3000 ms.
                bk = Math.min(1000, bk + 200);
                Thread.sleep(Math.min(bk, timeRemaining));
            } catch (Exception e) { }  
        }
    }
    
    /**
     * Returns the handler for the query's clientID/password pair, creating it on first use; the
     * handler exists before any login, and clientInfo stays null until handleLogin allocates one.
     */
    public HTTPRequestHandler findHandler(int method, String requestFile, boolean http11, boolean secure, InetAddress address) throws IOException {
        String query = HTTPRequestHeaders.getQueryString(requestFile);
        if (query == null || query.length() < 2) throw new IOException("No query string present");
        int p1 = query.indexOf("clientID=");
        if (p1 < 0) throw new IOException("No client ID found in query string");
        int p2 = query.indexOf("&password=", p1);
        if (p2 < 0) throw new IOException("No password found in query string");
        // The password value runs to the next '&' after "&password=" or to the end of the query;
        // p2 + 10 skips the ten characters of "&password=".
        int p3 = query.indexOf("&", p2+10); if (p3 < 0) p3 = query.length();
        // The client ID is everything between "clientID=" and "&password=", so the password must
        // directly follow it; for "clientID=abc&password=x%2Fy&z=1", p1 = 0 and p2 = 12, giving
        // "abc", and p3 = 27, giving "x%2Fy", which decodes to "x/y".
        String clientID = URLDecoder.decode(query.substring(p1+"clientID".length()+1, p2), "UTF-8"); 
        String password = URLDecoder.decode(query.substring(p2+"password".length()+2, p3), "UTF-8");
        // Lookup and insert happen under one lock, so two concurrent first requests for a key end
        // up with the same handler.
        synchronized(sessionIndex) {
            String clientIndex = clientID + password;
            ClientHandler ch = (ClientHandler)sessionIndex.get(clientIndex);
            if (ch != null) return ch;
            ch = new ClientHandler(clientID, password, address);
            sessionIndex.put(clientIndex, ch);
            return ch;
        }
    }
        
    /**
     * One client session: it holds the session cipher once login succeeds, listeners waiting per
     * accept directory, and listeners that are waiting for a response, indexed by request ID.
     * Sorting uses compareTo for getClientList.
     */
    public class ClientHandler implements HTTPRequestHandler, Comparable {
        
        /**
         * Null until a login succeeds; while it is null, receivePacket and preparePacketBytes
         * reject encrypted packets.
         */
        TripleDES des3;
        /**
         * 32-byte buffer refilled with fresh random bytes for each outgoing encrypted packet and
         * reused as a discard buffer for the padding of incoming ones.
         */
        byte [] randomPacking;
        /**
         * requestID to Listener; a Listener adds itself when built and is removed by
         * handleResponse, by handleExternalRequest's finally, or by handleListen when nothing
         * arrives.
         */
        HashMap responseIndex;
        /**
         * Accept directory to an ArrayList of Listeners currently blocked in
         * waitForExternalRequest.
         */
        HashMap listeners;
        String clientID;
        String pwHash;
        /**
         * The same clientID + pwHash string that findHandler uses as the sessionIndex key, kept so
         * logout and the Sweeper can remove this entry.
         */
        String key;
        /**
         * Incremented only inside synchronized(responseIndex), which is what keeps IDs unique;
         * volatile alone would not make ++ atomic.
         */
        volatile long requestIDCounter;
        volatile long lastActive;
        /**
         * Sent in hello and required back in login; incremented on each successful login, so the
         * same login packet is rejected if sent again.
         */
        volatile long currentNonce;
        /**
         * Non-null only between a successful allocation in handleLogin and a logout or close; most
         * handlers read it into a local first because other threads can clear it.
         */
        volatile ClientInfo clientInfo;
        volatile InetAddress clientAddress;
        
        ClientHandler(String clientID , String pwHash, InetAddress address) throws IOException {
            this.pwHash = pwHash;
            this.clientID = clientID;
            this.clientAddress = address;
            this.key = clientID + pwHash;
            requestIDCounter = 0;
            randomPacking = new byte[32];
            listeners = new HashMap();
            responseIndex = new HashMap();
            // The nonce starts at the handler's creation time in milliseconds.
            currentNonce = lastActive = System.currentTimeMillis();
        }
        
        /**
         * The volatile field is read once so the null check and the isAllocated call use the same
         * object.
         */
        public boolean isAllocated() {
            ClientInfo client = clientInfo;
            return client != null && client.isAllocated();
        }
        
        /**
         * Online means allocated and at least one listen request currently waiting for an external
         * request.
         */
        public boolean online() {
            if (!isAllocated()) return false;
            synchronized(listeners) { return listeners.size() > 0; }
        }
        
        public InetAddress getClientAddress() {
            if (!isAllocated()) return null;
            return clientAddress;
        }
        
        public long lastActive() {
            return lastActive;
        }
        
        public ClientInfo getClientInfo() {
            return clientInfo;
        }
        
        /**
         * Orders null first relative to this, unallocated handlers before allocated ones, and
         * allocated handlers by alias; a non-handler object makes this compare greater.
         */
        public int compareTo(Object o) {
            if (o == null) return -1;
            if (o == this) return 0;
            if (!(o instanceof ClientHandler)) return 1;
            ClientInfo ci1 = clientInfo;
            ClientInfo ci2 = ((ClientHandler)o).clientInfo;
            if (ci1 == null) return ci2 == null ? 0 : -1;
            if (ci2 == null) return 1;
            return ci1.getAlias().compareTo(ci2.getAlias());
        }
        
        public String toString() { return "CH{" + clientID + "}"; }

        // TODO http nio req parser ....
        private ProtocolPacket receivePacket(HTTPRequest req, boolean decrypt) throws IOException {
            return receivePacket(req, decrypt, true);
        }
        
        /**
         * Wire format: 8-byte magic, 4-byte length, then the body. A plain body is parsed directly
         * from the stream; an encrypted body of len bytes is decrypted, and its first 32 bytes of
         * random padding are dropped before parsing. closeRequest is false only for
         * handleResponse, whose request stream carries the external response after the packet.
         */
        private ProtocolPacket receivePacket(HTTPRequest req, boolean decrypt, boolean closeRequest) throws IOException {
            InputStream is = req.getContentStream();
            DataInputStream dis = new DataInputStream(is);
            ProtocolPacket pkt = new ProtocolPacket();
            long magic = dis.readLong();
            int len = dis.readInt();
            if (len < 0) throw new IOException("Packet corrupt");
            // The length is checked against the packet limit before any buffer of that size is
            // allocated.
            if (len > pkt.maxSizeInBytes()) throw new IOException("Packet too long");
            if (magic == RootContainer.MIVITEC_PACKET_MAGIC) { // plain packet
                // A caller that demands encryption refuses plain packets, so after login an
                // unencrypted packet cannot stand in for an encrypted one.
                if (decrypt) throw new IOException("Expected encrypted packet");
                pkt.readFrom(dis);
            } else if (magic == RootContainer.MIVITEC_ENC_PACKET_MAGIC) { // encrypted packet
                if (des3 == null) throw new IOException("Reading encrypted packet requires a cipher");
                byte [] encrypted = new byte[len];
                dis.readFully(encrypted);
                byte [] data = null;
                try {
                    data = des3.decrypt(encrypted);
                } catch (Exception exc) {
                    throw new IOException("Packet decryption failed", exc);
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readFully(randomPacking); // skip random padding
                pkt.readFrom(in);
            } else {
                throw new IOException("Unknown packet type - magic number mismatch " + Long.toHexString(magic));
            }
            // Every packet, either kind, must carry protocolVersion "N5.02"; an errorMessage field
            // sent by the client is raised here as an IOException.
            if (!"N5.02".equals(pkt.getStringValue("protocolVersion"))) throw new IOException("Protocol version mismatch");
            String errMsg = pkt.getStringValue("errorMessage");
            if (errMsg != null) throw new IOException(errMsg);
            if (closeRequest) is.close();
            return pkt;
        }    

        /**
         * Builds the same frame that receivePacket reads: magic, body length, body. Encrypted
         * bodies are the 32 random bytes plus the serialized packet, so identical packets produce
         * different ciphertext.
         */
        private byte [] preparePacketBytes(ProtocolPacket pkt, boolean encrypt) throws IOException {
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            if (encrypt) {
                if (des3 == null) throw new IOException("Writing encrypted packet requires a cipher");
                byte [] data = pkt.toByteArray();
                secureRandom.nextBytes(randomPacking);
                byte [] encodedData = new byte[randomPacking.length + data.length];
                System.arraycopy(randomPacking, 0, encodedData, 0, randomPacking.length);
                System.arraycopy(data, 0, encodedData, randomPacking.length, data.length);
                byte [] encryptedData = null;
                try {
                    encryptedData = des3.encrypt(encodedData);
                } catch (Exception e) {
                    throw new IOException("Packet encryption failed", e);
                }
                // The buffer is sized for the payload plus 8 bytes of magic and 4 bytes of length.
                baos = new ByteArrayOutputStream(encryptedData.length + (Long.SIZE/8) + (Integer.SIZE/8));
                dos = new DataOutputStream(baos);
                dos.writeLong(RootContainer.MIVITEC_ENC_PACKET_MAGIC);
                dos.writeInt(encryptedData.length);
                dos.write(encryptedData);
                dos.flush();
            } else {
                byte [] rawData = pkt.toByteArray();
                baos = new ByteArrayOutputStream(rawData.length + (Long.SIZE/8) + (Integer.SIZE/8));
                dos = new DataOutputStream(baos);
                dos.writeLong(RootContainer.MIVITEC_PACKET_MAGIC);
                dos.writeInt(rawData.length);
                dos.write(rawData);
                dos.flush();
            }
            return baos.toByteArray();
        }
        
        /**
         * Sends the framed packet as the whole body of a 200 response with caching disabled.
         */
        private void sendPacket(ProtocolPacket pkt, HTTPResponse res, boolean encrypt) throws IOException {
            res.getHeaders().configureAsOK();
            res.getHeaders().configureHeadersToPreventCaching();
            res.sendResponse(preparePacketBytes(pkt, encrypt));
        }
        
        /**
         * Meeting point for one listen request: the client's listen thread waits in
         * waitForExternalRequest, the external requester's thread claims it in
         * handleExternalRequest, and the client's later response thread uses getExternalResponse
         * and complete. All flags are guarded by this object's monitor, and wait() releases it so
         * the other threads can get in.
         */
        class Listener {
            /**
             * Only the first error is kept; checkError rethrows it to every later caller.
             */
            private Exception error;
            private Long requestID;
            private boolean isDefault;
            /**
             * Set by requeue when the request could not be handed to the client, telling the
             * requester to try another listener.
             */
            private boolean handleFail;
            private boolean complete;
            /**
             * Set once the request packet has reached the client; from then on, the idle limit is
             * CLIENT_TIMEOUT instead of the requester's time limit.
             */
            private boolean accepted;
            private String acceptPath;
            private String acceptDir;
            private String requestLogID;
            private InetAddress requesterAddress;
            private InetAddress listenerAddress;
            private HTTPRequest externalRequest;
            private HTTPResponse externalResponse;
            private volatile long lastActive;
            
            /**
             * Registers the listener in responseIndex under a new request ID straight away, so a
             * response can find it by that ID.
             */
            Listener(InetAddress address, String clientAlias, String acceptPath, boolean isDefault) throws IOException {
                this.listenerAddress = address;
                this.acceptPath = acceptPath;
                this.isDefault = isDefault;
                this.error = null;
                setActive();
                handleFail = complete = accepted = false;
                // The handler's clientAddress follows the address of the latest listen request.
                if (!clientAddress.equals(address)) {
                    clientAddress = address;
                    // TODO send event to UI to update client address??
                }
                synchronized(responseIndex) {
                    requestID = new Long(requestIDCounter++);
                    responseIndex.put(requestID, this);
                }
                // acceptDir is acceptPath itself when it ends in "/", otherwise the part up to and
                // including the last slash: "/app/main" gives "/app/"; a path with no slash at all
                // is rejected.
                acceptDir = acceptPath;
                if (!acceptPath.endsWith("/")) {
                    int p = acceptDir.lastIndexOf("/");
                    if (p < 0) throw new IllegalStateException("Invalid path to listen on '" + acceptPath + "'");
                    acceptDir = acceptDir.substring(0, p + 1);
                }
                requestLogID = ProxiedHTTPResponseHandler.generateConnectionID(requestID + clientAlias + acceptPath);
            }
        
	        /**
	         * Exact path matches always win. With allowSubDir, a default listener also accepts any
	         * name directly inside its directory: for acceptDir "/app/", "/app/other" matches but
	         * "/app/x/y" does not.
	         */
	        boolean canAccept(String accept, boolean allowSubDir) {
	            if (acceptPath.equals(accept)) return true;
	            if (!allowSubDir || !isDefault) return false;
	            if (!accept.startsWith(acceptDir)) return false;
	            return accept.indexOf("/", acceptDir.length()) < 0;
	        }
	        
	        boolean isHTTP11Request() {
	            return externalRequest.getHeaders().isHTTP11();
	        }
	        
	        synchronized InetAddress getRequesterAddress() { return requesterAddress; }
	        
	        synchronized InetAddress getListenerAddress() { return listenerAddress; }
	        
	        // must be called regularly while we are doing i/o work to keep other threads aware we are still alive
	        synchronized void setActive() {
	            lastActive = System.currentTimeMillis();
	        }
	            
            long getRequestID() { return requestID; };

            String getLogRequestID() { return requestLogID; };
                
            /**
             * A listener already closed with an error refuses to be marked accepted.
             */
            synchronized void accepted() throws IOException {
                checkError();
                accepted = true;
            };
               
            /**
             * notify wakes the requester in handleExternalRequest, which then returns false so
             * handleInboundHTTPRequest retries.
             */
            synchronized void requeue() {
                handleFail = true;
                notify();
            };
            
            synchronized void checkError() throws IOException {
                if (error != null) throw new IOException("Pending error on accept", error);
            }
            
            /**
             * notifyAll wakes both the listen thread and the requester so each sees the error at
             * its next checkError.
             */
            synchronized void close(Exception error) {
                if (this.error == null) this.error = error;
                notifyAll();
            }

            /**
             * The notify takes effect when this method releases the monitor; if an error is
             * pending it is thrown and complete stays false.
             */
            synchronized void complete() throws IOException {
                notify();
                checkError();
                complete = true;
            }
             
            /**
             * Claims this listener for one external request, wakes the listen thread, then waits.
             * Before acceptance, it gives up after timeLimit with no activity; after acceptance,
             * it fails after CLIENT_TIMEOUT with no activity. For example, with timeLimit 5000 and
             * no accept, it returns false about 5 s after the last setActive.
             */
            synchronized boolean handleExternalRequest(InetAddress requesterAddress, HTTPRequest externalRequest, HTTPResponse externalResponse, long timeLimit) throws IOException {
                // A listener serves at most one external request; a second claimant returns false
                // and retries another listener.
                if (this.externalRequest != null) return false; // someone else got in there first
                ClientInfo ci = clientInfo;
                if (ci == null) return false; // no allocated client
                this.externalRequest = externalRequest;
                this.externalResponse = externalResponse; 
                this.requesterAddress = requesterAddress;
                MivitecServer.logMessage(ci.getAlias(), "EXTERNAL_REQUEST_OK", requesterAddress, requestLogID + " " + URLEncoder.encode(externalRequest.getRequestURL(), "UTF-8"));
                try {
                    // Wakes the listen thread blocked in waitForExternalRequest on this monitor.
                    notify();
                    setActive();
                    long idleTimeout = timeLimit;
                    while(true) {
                        checkError();
                        if (complete) return true;
                        if (handleFail) return false; 
                        // Elapsed time runs from the last setActive, which data transfer keeps
                        // refreshing, so a long but moving transfer does not time out.
                        long elapsed = System.currentTimeMillis() - lastActive;
                        if (accepted) idleTimeout = CLIENT_TIMEOUT - elapsed;
                        else idleTimeout = timeLimit - elapsed;
                        if (idleTimeout <= 0) {
                            if (accepted) {
                                error = new Exception("Accepted request idle timeout"); // leave the error pending for other callers
                                throw new IOException("Accepted request idle timeout");
                            }
                            return false;
                        } 
                        try {
                            wait(idleTimeout);
                        } catch (Exception e) { /* ignore and go round loop again .. */ }
                    }
                } finally {
                    // Whatever the outcome, the request ID is dropped from responseIndex, so a
                    // response arriving later gets the "timed out" error in handleResponse.
                    notify();
                    synchronized(responseIndex) { responseIndex.remove(requestID); }
                }
            }

            /**
             * Returns the claimed external request, or null if none arrives within timeout. Locks
             * go in the order Listener then listeners map, and close() never holds the map lock
             * while taking a Listener's lock.
             */
            synchronized HTTPRequest waitForExternalRequest(long timeout) throws IOException {
                long startTime = System.currentTimeMillis();
                // TODO have a general idle timeout as with handleExternalRequest
                try {
                    // Registering under acceptDir is what lets getListener find this listener.
                    synchronized(listeners) {
                        ArrayList l = (ArrayList)listeners.get(acceptDir);
                        if (l == null) { l = new ArrayList(8); listeners.put(acceptDir, l); }
                        l.add(this);    
                    }
                    while(true) {
                        checkError();
                        if (externalRequest != null)  {
                            setActive(); // has been accepted
                            return externalRequest;
                        }
                        long timeRemaining = timeout - (System.currentTimeMillis()-startTime);
                        if (timeRemaining <= 0) return null;
                        try {
                            wait(timeRemaining);
                        } catch (Exception e) { /* ignore and go round loop again .. */ }
                    }
                } finally {
                    // getListener may already have removed this listener; the remove is then a
                    // no-op, and empty directory lists are dropped.
                    synchronized(listeners) {
                        ArrayList l = (ArrayList)listeners.get(acceptDir);
                        if (l != null) { 
                            l.remove(this);
                            if (l.size() == 0) listeners.remove(acceptDir);
                        }
                    }
                }
            }
            
            /**
             * Refreshes activity each time the response thread picks up the external response, and
             * fails if the listener was already closed.
             */
            synchronized HTTPResponse getExternalResponse() throws IOException {
                checkError();
                setActive();
                return externalResponse;
            }
        }
        
        /**
         * Releases the client allocation, then closes every waiting listener with "Client
         * Connection Lost" so their threads stop waiting.
         */
        void close() {
            synchronized(this) {
                if (this.clientInfo != null) {
                    this.clientInfo.release();
                    this.clientInfo = null;
                }
            }
            // The loop repeats until no listeners remain, since new listen requests can register
            // between passes.
            while(true) {
                Listener [] waiting = null;
                synchronized (listeners) {
                    if (listeners.size() == 0) return;
                    // the index holds a list of listeners per directory
                    ArrayList all = new ArrayList();
                    for (Object l : listeners.values()) all.addAll((ArrayList)l);
                    waiting = new Listener[all.size()];
                    all.toArray(waiting);
                    listeners.clear(); // remove all in one go
                }
                // Listeners are closed outside the map lock to keep the Listener-then-map lock
                // order used in waitForExternalRequest.
                for (int i = 0; i < waiting.length; i++) waiting[i].close(new IOException("Client Connection Lost"));
            }
        }
                
        /**
         * Counts allocated handlers with the same clientID across the whole registry (different
         * password hashes make different keys); sent to the client as clientCount.
         */
        int allocatedClients() {
            int count = 0;
            ClientHandler [] arr = getClientList();
            for (int i = 0; i < arr.length; i++)
                if (arr[i].isAllocated() && clientID.equals(arr[i].clientID)) 
                    count++;
            return count;
        }

        /**
         * Takes a waiting listener off the list for the request's directory, trying exact-path
         * matches first and default listeners second. For "/app/page.html", slash = 4 and dot = 9,
         * giving requestFile "/app/page" and directory "/app/".
         */
        private Listener getListener(String requestFile) {
            int slash = requestFile.lastIndexOf("/");
            // The dot is searched from the last slash so dots in directory names are kept; with no
            // slash, the search starts from the beginning, and a dot at index 0 is not stripped.
            int dot = requestFile.indexOf(".", slash);
            if (dot > 0) requestFile = requestFile.substring(0, dot);
            String dir = requestFile;
            // Without a slash, the whole name minus its extension serves as the directory key.
            if (slash >= 0) dir = dir.substring(0, slash + 1);
            synchronized (listeners) {
                ArrayList l = (ArrayList)listeners.get(dir);
                if (l == null) return null;
                // Removing the chosen listener under the map lock ensures no other external
                // request can take it.
                for (int i = 0; i < l.size(); i++) {
                    Listener waiting = (Listener)l.get(i);
                    if (waiting.canAccept(requestFile, false)) { 
                        l.remove(i);
                        if (l.size() == 0) listeners.remove(dir);
                        return waiting;
                    }
                }
                for (int i = 0; i < l.size(); i++) {
                    Listener waiting = (Listener)l.get(i);
                    if (waiting.canAccept(requestFile, true)) { 
                        l.remove(i);
                        if (l.size() == 0) listeners.remove(dir);
                        return waiting;
                    }
                }
                return null;
            }
        }
        
        /**
         * False when no listener waits for this path; otherwise the listener's own result from
         * handleExternalRequest.
         */
        boolean handleIncomingRequest(String requestFile, long timeRemaining, InetAddress address, HTTPRequest req, HTTPResponse res) throws IOException {
            Listener listener = getListener(requestFile);
            if (listener == null) return false; // no listeners
            return listener.handleExternalRequest(address, req, res, timeRemaining); 
                
        }
        
        /**
         * Handles the client's reply to an external request: an encrypted header packet naming the
         * requestID, then the external response's headers and body, which are streamed to the
         * waiting requester. It finishes by sending the client an encrypted acknowledgement and
         * calling complete, which releases the requester.
         */
        private void handleResponse(InetAddress address, HTTPRequest req, HTTPResponse res) throws Exception {
            ProtocolPacket pkt = receivePacket(req, true, false);
            String reqType = pkt.getStringValue("reqType");
            if (!"response".equals(reqType)) throw new IOException("Not a response");
            long clientNonce = pkt.getLongValue("clientNonce");
            long requestID = pkt.getLongValue("requestID");
            // Negative IDs are rejected since handleListen uses -1 to mean no request.
            if (requestID < 0) throw new IOException("Invalid request ID");
            Long id = new Long(requestID);
            Listener listener = null;
            // Removing the entry means each request ID can be answered only once.
            synchronized(responseIndex) {
                listener = (Listener)responseIndex.remove(id);
                if (listener == null) throw new Exception("Request timed out - requested no longer waiting"); // requested timed out client scrambling to find it!
            }
            try {
                HTTPResponse extRes = listener.getExternalResponse();
                HTTPResponseHeaders resHeaders = extRes.getHeaders();
                InputStream resContent = null;
                // Everything after the packet on the request stream is read through an
                // XORInputStream with a fixed key byte.
                resContent = new XORInputStream(req.getContentStream(), (byte)0xA); 
                resHeaders.readHeaders(resContent);
                lastActive = System.currentTimeMillis(); // retries are now OK after this part because the process relies on parsing the inputstream which might get half way through
                listener.setActive();
                if (!listener.isHTTP11Request()) {
                    resHeaders.convertToHTTP10(); // request is HTTP 1.0 so response must be also (no chunked encoding) and will not be able to support persistent connections
                    resHeaders.setConnectionClose(); // can't do connection: keep alive on http 1.0
                }
                OutputStream extOs = null;
                long total = 0;
                boolean bError = true;
                extOs = extRes.openOutputStream();
                // A response with zero length and no chunking has no body to copy, so only the
                // headers are flushed.
                if (resHeaders.getContentLength() == 0 && !resHeaders.isChunked()) extOs.flush(); 
                else {
                    try {
                        byte [] buf = new byte[8192];
                        int read = 0;
                        while ((read = resContent.read(buf)) >= 0) {
                            extOs.write(buf, 0, read);
                            extOs.flush();
                            total += read;
                            lastActive = System.currentTimeMillis();
                            listener.setActive();
                        }
                        bError = false;
                    } finally {
                        // Bytes sent to the external requester are counted as upload for this
                        // client, even when the copy failed partway.
                        clientInfo.incrementUploadBytes(total);
                        if (bError) MivitecServer.logMessage(clientInfo.getAlias(), "EXTERNAL_OUTGOING_ERROR", address, listener.getLogRequestID() + " " + total + " bytes (truncated)");
                        else        MivitecServer.logMessage(clientInfo.getAlias(), "EXTERNAL_OUTGOING_OK", address, listener.getLogRequestID() + " " + total + " bytes");
                    }
                }
                resContent.close();
                extOs.close();
                pkt.clear();
                // The reply echoes the client's nonce so it can match this acknowledgement to its
                // request.
                pkt.setValue("clientNonce", clientNonce);
                pkt.setValue("protocolVersion", "N5.02");
                sendPacket(pkt, res, true);
                // Called last so the requester only returns true after the body has been sent and
                // the client acknowledged.
                listener.complete();
            } catch (Exception e) {
                // this is likely an upstream i/o error - make sure the external connection gets a fail as we can 
                // never re-establish to give it a consistent retry
                if (listener != null) listener.close(e);
                throw new IOException("External Proxy transfer error", e);
            }
        }

        /**
         * Holds a listen request open for up to the client's acceptTimeout. If nothing arrives, it
         * replies with requestID -1. Otherwise, the reply starts with an encrypted packet holding
         * the request ID and requester address, followed by the external request's headers and
         * body.
         */
        private void handleListen(InetAddress address, HTTPRequest httpReq, HTTPResponse httpRes) throws Exception {
            ProtocolPacket pkt = receivePacket(httpReq, true);
            String reqType = pkt.getStringValue("reqType");
            if (!"listen".equals(reqType)) throw new IOException("Not a listen request");
            long clientNonce = pkt.getLongValue("clientNonce");
            // The timeout is clamped to 1,000–120,000 ms: 500 becomes 1000, 300000 becomes 120000,
            // and 30000 is kept.
            long acceptTimeout = Math.min(120000, Math.max(1000, pkt.getIntValue("acceptTimeout")));
            HTTPRequest req = null;
            String acceptPath = pkt.getStringValue("acceptPath");
            if (acceptPath == null) throw new IOException("No accept path");
            // Constructing the listener already registers it in responseIndex, so a timed-out wait
            // must remove that entry below.
            Listener listener = new Listener(address, clientInfo.getAlias(), acceptPath, pkt.getBooleanValue("isDefaultService"));
            MivitecServer.logMessage(clientInfo.getAlias(), "CLIENT_LISTENING", address, listener.getLogRequestID() + " " + URLEncoder.encode(acceptPath, "UTF-8"));
            req = listener.waitForExternalRequest(acceptTimeout);
            lastActive = System.currentTimeMillis(); // this is a request so must be live - mark time for interest in it
            pkt.clear();
            pkt.setValue("clientNonce", clientNonce);
            pkt.setValue("protocolVersion", "N5.02");
            // A null request means the wait expired with nothing claimed; requestID -1 tells the
            // client to listen again.
            if (req == null) {
                synchronized(responseIndex) { responseIndex.remove(new Long(listener.getRequestID())); }
                pkt.setValue("requestID", -1);
                sendPacket(pkt, httpRes, true);
                return;
            }
            long total = 0;
            OutputStream os = null;
            httpRes.getHeaders().configureAsOK();
            httpRes.getHeaders().configureHeadersToPreventCaching();
            try {  // must break this up into current and future states as the http response will change to reflect the web agent response
                os = httpRes.openOutputStream();
                // The requester's raw address bytes go to the client with the request ID it must
                // use in its response.
                pkt.setValue("requestID", listener.getRequestID());
                pkt.setValue("ipAddress", listener.getRequesterAddress().getAddress());
                os.write(preparePacketBytes(pkt, true));
                os.flush();
                // Marking the listener accepted after the packet is flushed switches the requester
                // to the CLIENT_TIMEOUT idle rule.
                listener.accepted();
            } catch (Exception e) {
                // Failing before acceptance sends the requester on to another listener, since
                // nothing has reached the client yet.
                listener.requeue();
                throw new IOException("Error on listening connection - retry", e);
            }
            try {
                // write http request onto response stream
                HTTPRequestHeaders headers = req.getHeaders();
                InputStream requestStream = req.getContentStream();   // TODO NOT SETTING KEEPALIVE?
                if (requestStream != null) {
                    boolean bError = true;
                    long length = headers.getContentLength();
                    // A content length below zero selects the chunked form of the headers.
                    if (length < 0) headers.sendChunkedContent(os); 
                    else headers.sendFixedLengthContent(length, os);
                    try {
                        byte [] buf = new byte[8192];
                        int read = 0;
                        while ((read = requestStream.read(buf)) >= 0) {
                            os.write(buf, 0, read);
                            total+=read;
                            lastActive = System.currentTimeMillis();
                            listener.setActive();
                        }
                        requestStream.close();
                        bError = false;
                    } finally {
                        clientInfo.incrementDownloadBytes(total);
                        if (bError) MivitecServer.logMessage(clientInfo.getAlias(), "CLIENT_INCOMING_ERROR", address, listener.getLogRequestID() + " " + total + " bytes (truncated)");
                        else        MivitecServer.logMessage(clientInfo.getAlias(), "CLIENT_INCOMING_OK", address, listener.getLogRequestID() + " " + total + " bytes");
                    }
                } else {
                    // http header with no content body TODO ADD XOR IS?
                    headers.print(os);
                }
                    
                lastActive = System.currentTimeMillis();
                listener.setActive();
                os.flush();
                
            } catch (Exception e) {
                // this is likely an upstream i/o error - make sure the external connection gets a fail as we can 
                // never re-establish to give it a consistent retry
                if (listener != null) listener.close(e); // this kills the listener request - has to be final otherwise this will go into a cycle
                throw new IOException(e);
            } finally {
                // The client's response stream is always closed, ending this listen reply.
                try { os.close(); } catch (Exception e) { /* ignore */ }
            }
        }
        
        /**
         * Plain exchange: the client's own packet is returned with the server's public key, the
         * current nonce and the protocol version added.
         */
        private void handleHello(HTTPRequest httpReq, HTTPResponse httpRes) throws Exception {
            ProtocolPacket pkt = receivePacket(httpReq, false);
            // Locked so the nonce sent matches the one handleLogin checks, which also runs under
            // this lock.
            synchronized(this) {
                pkt.setValue("publicKey", pubEnc);
                pkt.setValue("nonce", currentNonce);
                pkt.setValue("protocolVersion", "N5.02");
            }
            sendPacket(pkt, httpRes, false);
        }
    
        /**
         * Authenticates the client and allocates its session. Returns the alias, or null when the
         * registry refuses an allocation, in which case the reply carries an errorMessage.
         */
        private String handleLogin(HTTPRequest httpReq, HTTPResponse httpRes, InetAddress address) throws Exception {
            String clientAlias = null;
            ProtocolPacket pkt = receivePacket(httpReq, false);
            synchronized(this) {
                byte [] encSessKey = pkt.getByteArrayValue("password");
                byte [] encDetails = pkt.getByteArrayValue("clientDetails");
                if (encSessKey == null || encDetails == null) throw new IOException("Protocol error - missing password and/or details");
                byte [] sessionKey = null;
                // The RSA-decrypted value serves both as the Triple DES session key and as the
                // secret whose hash must equal the pwHash given in the query string.
                synchronized(publicKeyDecrypter) { sessionKey = publicKeyDecrypter.doFinal(encSessKey); }
                TripleDES des3Cipher = new TripleDES(sessionKey);
                byte [] decoded = des3Cipher.decrypt(encDetails);
                pkt.readFrom(decoded);
                String reqType = pkt.getStringValue("reqType");
                if (!"login".equals(reqType)) throw new IOException("Not a login request");
                long nonce = pkt.getLongValue("nonce");
                // The nonce must be the one handed out by the latest hello for this handler.
                if (nonce != currentNonce) throw new IOException("Nonce value incorrect - replay attack?");
                String id = pkt.getStringValue("clientID");
                if (!clientID.equals(id)) throw new IOException("Client ID mismatch");
                String hash = RootContainer.hashPassword(clientID, sessionKey);
                if (!pwHash.equals(hash)) throw new IOException("Password hash mismatch");
                long clientNonce = pkt.getLongValue("clientNonce");
                // Moving the nonce on means this same login packet will fail if it is sent again.
                currentNonce++;
                // The session cipher is installed only after every check passes; all later
                // encrypted packets use it.
                des3 = des3Cipher;
                Map clientProperties = pkt.asMap();
                clientProperties.put("ipAddress", address.toString());
                // Allocation may return null, for example when too many clients are in use;
                // handleRequest then logs LOGIN_DENIED.
                clientInfo = MivitecServer.getClientRegistry().allocateClientInfo(clientID, pwHash, clientProperties, DEFAULT_SESSION_TIMEOUT);
                pkt.clear();
                pkt.setValue("protocolVersion", "N5.02");
                pkt.setValue("clientNonce", clientNonce);
                if (clientInfo != null) {
                    clientAlias = clientInfo.getAlias();
                    pkt.setValue("nmlLastModified", MivitecServer.getRootNMLHandler().getTemplateLastModified());
                    pkt.setValue("clientAlias", clientInfo.getAlias());
                    pkt.setValue("mivitecVersion", "5.070");
                    pkt.setValue("clientCount", allocatedClients());
                    pkt.setValue("terminate", false);
                    pkt.setValue("terminateKey", clientInfo.getFlaggedTerminateKey());
                    pkt.setValue("bytesUploaded", clientInfo.getUploadBytes());
                    pkt.setValue("bytesDownloaded", clientInfo.getDownloadBytes());
                    pkt.setValue("ipAddress", address.toString());
                    pkt.setValue("serverID", MivitecServer.getClientRegistry().getServerIDString());
                } else {
                    pkt.setValue("errorMessage", "Too many concurrent clients"); // TODO allow nicer UI clients so ecmascript can check this and do a window.alert to say so
                }
            }
            sendPacket(pkt, httpRes, true);
            return clientAlias;
        }
        
        /**
         * Keeps the allocation's lease alive and returns current status; the packet must name this
         * handler's alias.
         */
        private void handlePoll(HTTPRequest httpReq, HTTPResponse httpRes) throws Exception {
            ProtocolPacket pkt = receivePacket(httpReq, true);
            synchronized(this) {
                String reqType = pkt.getStringValue("reqType");
                if (!"poll".equals(reqType)) throw new IOException("Not a poll request");
                long clientNonce = pkt.getLongValue("clientNonce");
                String clientAlias = pkt.getStringValue("clientAlias");
                if (!clientInfo.getAlias().equals(clientAlias)) throw new IOException("Client alias mismatch in poll");
                pkt.getStringValue("clientID");
                // Refreshes the registry's lease; the handler's own lastActive was already
                // refreshed in handleRequest.
                clientInfo.setLastActive();
                pkt.clear();
                pkt.setValue("clientNonce", clientNonce);
                pkt.setValue("protocolVersion", "N5.02");
                pkt.setValue("nmlLastModified", MivitecServer.getRootNMLHandler().getTemplateLastModified());
                pkt.setValue("mivitecVersion", "5.070");
                pkt.setValue("clientCount", allocatedClients());
                pkt.setValue("terminate", false);
                pkt.setValue("terminateKey", clientInfo.getFlaggedTerminateKey());
                pkt.setValue("bytesUploaded", clientInfo.getUploadBytes());
                pkt.setValue("bytesDownloaded", clientInfo.getDownloadBytes());
            }
            sendPacket(pkt, httpRes, true);
        }
        
        /**
         * Releases the allocation and removes this handler from sessionIndex. Returns null and
         * sends no reply if the index no longer maps this key to this handler.
         */
        private String handleLogout(HTTPRequest httpReq, HTTPResponse httpRes) throws Exception {
            String clientAlias = null;
            ProtocolPacket pkt = receivePacket(httpReq, true);
            synchronized(this) {
                String reqType = pkt.getStringValue("reqType");
                if (!"logout".equals(reqType)) throw new IOException("Not a logout request");
                if (!pkt.getStringValue("clientID").equals(clientID)) throw new IOException("Client ID mismatch");
                if (this.clientInfo == null) throw new IOException("Client Info is null");
                if (!pkt.getStringValue("clientAlias").equals(this.clientInfo.getAlias())) throw new IOException("Client Alias mismatch");
                synchronized(sessionIndex) {  // index must be synchronized to prevent new request piggy backing on existing handler while it's being shutdown
                    // Removal happens only if the index still points at this handler, so a newer
                    // handler under the same key is not removed.
                    if (sessionIndex.get(key) == this) sessionIndex.remove(key);
                    else return null;
                }
                if (clientInfo != null) {
                    clientAlias = clientInfo.getAlias();
                    clientInfo.release();
                }
                clientInfo = null;
            }
            pkt.clear();
            pkt.setValue("protocolVersion", "N5.02");
            // The connection is closed after the logout reply; a failure to deliver it is ignored.
            httpRes.setFinishFlag();
            try {
                sendPacket(pkt, httpRes, true);
            } catch (Exception e) {
                // suppress this error - not important if the client gets the logout notification reply
            }
            return clientAlias;
        }

        /**
         * Dispatches on the request file name. The firewall is checked first, hello and login need
         * no allocation, and every other name requires a live clientInfo. Unrecognised names get
         * no reply. Any exception is logged as a protocol error and rethrown.
         */
        public void handleRequest(InetAddress address, HTTPRequest httpReq, HTTPResponse httpRes) throws IOException {
            final String requestFile = httpReq.getHeaders().getRequestFile();
            // Every request, even one that later fails, resets the idle timer the Sweeper checks.
            lastActive = System.currentTimeMillis();
            ProtocolPacket pkt;
            try {
                if (!MivitecServer.getFirewall().allowClient(address)) {
                    MivitecServer.logMessage(ClientRegistry.getUnknownClientAlias(), "CLIENT_BLOCKED", address, URLEncoder.encode(requestFile, "UTF-8"));
                    pkt = new ProtocolPacket();
                    pkt.setValue("protocolVersion", "N5.02");
                    pkt.setValue("errorMessage", "Client Access Denied");
                    sendPacket(pkt, httpRes, false);
                } else if ("hello".equals(requestFile)) {
                    handleHello(httpReq, httpRes);
                    MivitecServer.logMessage(ClientRegistry.getUnknownClientAlias(), "CLIENT_HELLO", address, URLEncoder.encode(requestFile, "UTF-8"));
                } else if ("login".equals(requestFile)) {
                    String alias = handleLogin(httpReq, httpRes, address);
                    if (alias == null)  MivitecServer.logMessage(ClientRegistry.getUnknownClientAlias(), "LOGIN_DENIED", address, URLEncoder.encode(requestFile, "UTF-8"));
                    else                MivitecServer.logMessage(alias, "LOGIN_OK", address, URLEncoder.encode(requestFile, "UTF-8"));
                } else if (clientInfo == null) {
                    MivitecServer.logMessage(ClientRegistry.getUnknownClientAlias(), "CLIENT_LEASE_EXPIRED", address, URLEncoder.encode(requestFile, "UTF-8"));
                    pkt = new ProtocolPacket();
                    pkt.setValue("protocolVersion", "N5.02");
                    pkt.setValue("errorMessage", "Client Lease Expired");
                    sendPacket(pkt, httpRes, false);
                } else if ("logout".equals(requestFile)) {
                    String alias = handleLogout(httpReq, httpRes);
                    if (alias != null) MivitecServer.logMessage(alias, "LOGOUT_OK", address, URLEncoder.encode(requestFile, "UTF-8"));                
                } else if ("poll".equals(requestFile)) {
                    handlePoll(httpReq, httpRes);
                    MivitecServer.logMessage(clientInfo.getAlias(), "POLL_OK", address, URLEncoder.encode(requestFile, "UTF-8"));                
                } else if ("listen".equals(requestFile)) {
                    handleListen(address, httpReq, httpRes);
                } else if ("response".equals(requestFile)) {
                    handleResponse(address, httpReq, httpRes);
                }
            } catch (Exception e) {
                String alias = ClientRegistry.getUnknownClientAlias();
                ClientInfo ci = clientInfo;
                if (ci != null) alias = ci.getAlias();
                MivitecServer.logMessage(alias, "CLIENT_PROTOCOL_ERROR", address, URLEncoder.encode(requestFile, "UTF-8"));                
                throw new IOException("Client Protocol error: " + e, e);
            }
        }
    }
    
    // sweeper to erase timed out sessions
    
    class Sweeper implements Runnable {
        /**
         * Every 10 seconds, closes and unregisters handlers that hold no allocation or have been
         * idle at least DEFAULT_SESSION_TIMEOUT. A handler idle for 19 minutes survives; at 20
         * minutes, it goes on the next pass, up to 10 s later.
         */
        public void run() {
            while(true) {
                try { Thread.sleep(10000); } catch (Exception e) { }
                // TODO have different session timeout flagBeforeQuit??
                try {
                    ClientHandler [] arr = getClientList();
                    long now = System.currentTimeMillis();
                    for (int i = 0; i < arr.length; i++) {
                        ClientHandler ch = arr[i];
                        // A handler that has not logged in yet also has a null clientInfo, so it
                        // is removed on the next pass as well.
                        if (ch.clientInfo == null || (now - ch.lastActive) >= DEFAULT_SESSION_TIMEOUT) {
                            // Closing first releases the allocation and fails any waiting
                            // listeners before the handler leaves the index; exceptions are
                            // swallowed so the loop keeps running.
                            ch.close();
                            synchronized(sessionIndex) {
                                sessionIndex.remove(ch.key);
                            }
                        }
                    }
                } catch (Exception e) { /* ignore for safety */ }
            }
        }
    }
}
