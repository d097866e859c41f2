package org.mivitec.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.HashMap;

/**
* The key store holds a persistent list of keys with their creation times - and uses this to resolve input keys.
*/

public class KeyStore {

    private Long writeMarker;

    /**
     * Maps each key to a time in ms and is guarded by synchronizing on the map. A negative value
     * is a placeholder for a write in progress and holds the negated start time. After a
     * successful write it becomes that start time as a positive value.
     */
    private HashMap mainIndex = new HashMap();

    private RandomAccessFile raf;

    private static final long MAGIC_NUMBER = -8902099667866965061L;

    private static final int VERSION_NUMBER = 1;

    private long keystoreID;

    private long created;

    public static final String KEY_FILE = "keys.xks";

    /**
     * The store is opened in "rwd" mode, so each content write reaches the device before the call
     * returns. The header is 28 bytes: magic long, version int, id long, created long.
     */
    public KeyStore(File f) throws IOException {
        raf = new RandomAccessFile(f, "rwd");
        raf.seek(0);
        // validate the format
        writeMarker = -1L;
        try {
            if (raf.readLong() != MAGIC_NUMBER) {
                throw new IOException("Magic number mismatch - not a Xanadu key store");
            }
            int version = raf.readInt();
            if (version != VERSION_NUMBER) {
                throw new IOException("Version number mismatch - expecting " + VERSION_NUMBER + " got " + version);
            }
            keystoreID = raf.readLong();
            created = raf.readLong();
        }
        catch (IOException xx) {
            // not a key store; release the file
            raf.close();
            throw xx;
        }

        // load the keys
        int keyLen;
        // The largest key putKey accepts is Short.MAX_VALUE (32767) bytes, so any accepted key
        // fits this 64 KB buffer.
        byte[] buf = new byte[65536];
        // read each key in
        while (true) {
            long pos = raf.getFilePointer();
            try {
                // Each record is a short length, a state byte, the UTF-8 key bytes, then a long
                // time. For example, key "ab" takes 2 + 1 + 2 + 8 = 13 bytes.
                keyLen = raf.readShort();
                // Only state 1 is a finished record. State 2 is written first, so a write cut
                // short stops loading at that record, and the next append overwrites it. A fresh
                // store's empty state-2 record stops the loop at offset 28.
                if ((255 & raf.read()) != 1) {
                    // not a completed write
                    throw new IllegalStateException("Incomplete key write");
                }
            }
            catch (Exception xx) {
                // EOF or incomplete record; later writes continue from here
                raf.seek(pos);
                break;
            }
            raf.readFully(buf, 0, keyLen);
            String key = new String(buf, 0, keyLen, "UTF-8");
            long created = raf.readLong();
            mainIndex.put(key, created);
        }
    }

    public long getID() {
        return keystoreID;
    }

    public long created() {
        return created;
    }

    /**
     * Returns -1 for an unknown key. While a write is in progress it returns the negative
     * placeholder.
     */
    public long getKeyCreationTime(String key) {
        synchronized (mainIndex) {
            Long l = (Long) mainIndex.get(key);
            if (l == null) {
                return -1L;
            }
            return l;
        }
    }

    /**
     * Appends a key onto the store - the call should return only after the key is (guaranteed) to have been written.
     */
    public void putKey(String key) throws IOException {
        // lock the object
        Long lock = null;
        // True only when this call inserted the placeholder and so owns the write. After the write
        // it records whether the write succeeded.
        boolean flag = false;
        while (true) {
            synchronized (mainIndex) {
                lock = (Long) mainIndex.get(key);
                if (lock == null) {
                    // we own the write
                    // as long as write doesnt fail
                    flag = true;
                    // A new Long gives each placeholder its own object for other threads to wait
                    // and notify on.
                    lock = new Long(-System.currentTimeMillis());
                    mainIndex.put(key, lock);
                }
            }

            long lk = lock.longValue();
            // A positive value means the key is already on disk, so no duplicate record is
            // appended.
            if (lk > 0) {
                // already set
                return;
            }
            // a write is in progress for someone else; wait for it
            if (!flag) {
                synchronized (lock) {
                    try {
                        // The wait is timed, so a missed notify only delays the retry. The loop
                        // then rereads the map, and if the writer failed, this thread can claim
                        // the write.
                        lock.wait(100);
                    }
                    catch (Exception xx) {
                    }
                    // and then retry
                    continue;
                }
            } else {
                // we have the lock - but we must remember to unlock it on exit
                flag = false;
                try {
                    // do the write!!!!
                    byte[] bytes = key.getBytes("UTF-8");
                    // The length has to fit the signed short header, which is also within the
                    // loader's buffer.
                    if (bytes.length > Short.MAX_VALUE) {
                        throw new IllegalStateException("Key too long");
                    }
                    // Appends are serialized because records must not interleave and the file
                    // pointer is shared.
                    synchronized (raf) {
                        long pos = raf.getFilePointer();
                        raf.writeShort((short)bytes.length);
                        raf.write(2); // needed so we know its not been written!
                        raf.write(bytes);
                        raf.writeLong(System.currentTimeMillis());
                        // move back to the state byte to mark the record as written
                        raf.seek(pos+2);
                        raf.write(1);// indicates success
                        // This is the end of the record. For example, key "ab" written at offset
                        // 28 ends at 28 + 3 + 2 + 8 = 41.
                        raf.seek(pos + 3 + bytes.length + 8); // back to the end of the record
                        flag = true;
                    }
                }
                finally {
                    try {
                        synchronized (mainIndex) {
                            // Removing the placeholder on failure lets a waiting thread retry and
                            // become the writer.
                            if (!flag) {
                                // write failed; drop the pending entry
                                mainIndex.remove(key);
                            } else {
                                mainIndex.put(key, new Long(-lk)); // mark it as written
                            }
                        }
                    }
                    finally {
                        // Waiters are woken after success and after failure alike.
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }
            }
        }
    }


    /**
     * Takes a 'file', and adds the requisite header data
     */
    public static void createKeyStore(File f) throws IOException {
        // Writes the header with a random id and the current time, then an empty record left in
        // state 2.
        SecureRandom sr = new SecureRandom();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.writeLong(MAGIC_NUMBER);
        raf.writeInt(VERSION_NUMBER);
        raf.writeLong(sr.nextLong());
        raf.writeLong(System.currentTimeMillis());
        // an empty record with a state value of 2 (for uncommitted)
        raf.writeShort(0); // 0 length key
        raf.write(2);
        raf.close();
    }
}
