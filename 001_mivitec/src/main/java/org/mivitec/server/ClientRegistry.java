package org.mivitec.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps one ClientInfo per client login and hands out the client aliases
 * browsers use to reach a client (/mivitec/&lt;alias&gt;/...).
 * A client that logs in again gets its alias back.
 */
public class ClientRegistry {

    public static final int DEFAULT_MAX_CLIENTS = 10000;

    private static final String UNKNOWN_CLIENT_ALIAS = "-";

    private int maxClients;
    private String serverID;
    private int aliasCounter;
    /**
     * Keys are aliases. A reused alias replaces the earlier ClientInfo stored under it.
     */
    private HashMap aliasIndex; // alias -> current ClientInfo

    public ClientRegistry(String serverName, int maxClients) {
        this.maxClients = maxClients;
        // Masking the sign bit keeps the random suffix non-negative. The ID differs on every
        // start.
        this.serverID = serverName + "-" + Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
        aliasCounter = 0;
        aliasIndex = new HashMap();
    }

    public static String getUnknownClientAlias() {
        return UNKNOWN_CLIENT_ALIAS;
    }

    public String getServerIDString() {
        return serverID;
    }

    /**
     * Allocates a ClientInfo for one client session.
     * @return the new info, or null when the maximum number of clients is reached.
     */
    public synchronized ClientInfo allocateClientInfo(String clientID, String pwHash, Map props, long leaseMs) {
        int allocated = 0;
        String alias = null;
        ClientInfo session = null;
        // One pass finds the same id+password session, counts the other allocated clients, and
        // picks a released alias of the same id.
        for (Iterator it = aliasIndex.values().iterator(); it.hasNext();) {
            ClientInfo ci = (ClientInfo)it.next();
            if (ci.getID().equals(clientID) && ci.getPasswordHash().equals(pwHash)) session = ci; // the same session logs in again
            else if (ci.isAllocated()) allocated++;
            else if (alias == null && ci.getID().equals(clientID)) alias = ci.getAlias(); // reuse this client's released alias
        }
        // A full registry still lets an already allocated session log in again; anyone else gets
        // null. With maxClients 2 and two other clients allocated, a new login returns null.
        if (allocated >= maxClients && (session == null || !session.isAllocated())) return null;
        if (session != null) {
            session.renew(props);
            return session;
        }
        // New aliases run client1, client2, ... and numbers are never handed out twice.
        if (alias == null) alias = "client" + (++aliasCounter);
        ClientInfo ci = new ClientInfo(alias, clientID, pwHash, props, leaseMs);
        aliasIndex.put(alias, ci);
        return ci;
    }

    public synchronized ClientInfo getClientInfoByAlias(String alias) {
        return (ClientInfo)aliasIndex.get(alias);
    }

    public synchronized ClientInfo getClientInfoByTerminateKey(String terminateKey) {
        if (terminateKey == null || terminateKey.length() == 0) return null;
        for (Iterator it = aliasIndex.values().iterator(); it.hasNext();) {
            ClientInfo ci = (ClientInfo)it.next();
            // The first client whose terminateKey property matches wins. A client without that
            // property never matches.
            if (terminateKey.equals(ci.getProperty("terminateKey"))) return ci;
        }
        return null;
    }

    /**
     * @return a new set of the clients active within the last ms milliseconds; the caller may change it.
     */
    public synchronized Set getAllActiveClientInfo(long ms) {
        HashSet active = new HashSet();
        // With ms = 60000, this takes the clients active in the last minute.
        long since = System.currentTimeMillis() - ms;
        for (Iterator it = aliasIndex.values().iterator(); it.hasNext();) {
            ClientInfo ci = (ClientInfo)it.next();
            if (ci.getLastActive() >= since) active.add(ci);
        }
        return active;
    }

    public static class ClientInfo {
        private String alias;
        private String id;
        private String pwHash;
        private Map properties;
        private long leaseMs;
        /**
         * These fields are volatile because they are read and written without the registry lock.
         */
        private volatile long lastActive;
        private volatile boolean released;
        private volatile String flaggedTerminateKey;
        private AtomicLong uploadBytes = new AtomicLong();
        private AtomicLong downloadBytes = new AtomicLong();

        ClientInfo(String alias, String id, String pwHash, Map properties, long leaseMs) {
            this.alias = alias;
            this.id = id;
            this.pwHash = pwHash;
            this.properties = properties;
            this.leaseMs = leaseMs;
            lastActive = System.currentTimeMillis();
            released = false;
            flaggedTerminateKey = null;
        }

        public String getAlias() { return alias; }
        public String getID() { return id; }
        public String getPasswordHash() { return pwHash; }

        public boolean isAllocated() {
            // A client counts as allocated until it is released, or until leaseMs passes without
            // activity.
            return !released && System.currentTimeMillis() - lastActive < leaseMs;
        }

        public void release() { released = true; }

        /**
         * Replaces the properties whole, clears the release and restarts the lease.
         */
        void renew(Map properties) {
            this.properties = properties;
            released = false;
            setLastActive();
        }

        public void setLastActive() { lastActive = System.currentTimeMillis(); }
        public long getLastActive() { return lastActive; }

        public long getUploadBytes() { return uploadBytes.get(); }
        public long getDownloadBytes() { return downloadBytes.get(); }
        public void incrementUploadBytes(long n) { uploadBytes.addAndGet(n); }
        public void incrementDownloadBytes(long n) { downloadBytes.addAndGet(n); }

        public Object getProperty(String name) { return properties.get(name); }

        public void flagTerminated(String terminateKey) { flaggedTerminateKey = terminateKey; }
        public boolean terminationFlagged() { return flaggedTerminateKey != null; }
        /** @return the terminate key this client was flagged with, or null. */
        public String getFlaggedTerminateKey() { return flaggedTerminateKey; }
    }
}
