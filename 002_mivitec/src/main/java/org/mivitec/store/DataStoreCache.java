package org.mivitec.store;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of interface DataStore that caches a subset of recently used data
 * in memory
 */
public class DataStoreCache implements DataStore {

    protected int maxCachedKeys;
    protected boolean cacheStoredData;
    protected long maxCacheSize;
    protected long currentCacheSize;
    protected DataStore underlying;
    protected LinkedHashMap dataCache;
    protected LinkedHashMap lengthCache;
    protected long totalAccesses;
    protected long cacheMisses;

    /**
     * Create a new DataStoreCache with a keyCache size of 128k keys and a specified
     * maximum cache size
     *
     * @param store underlying DataStore to cache
     * @param maxCacheSize maximum cache memory size
     */
    public DataStoreCache(DataStore store,long maxCacheSize)
    {
        this(store,128*1024,maxCacheSize,false);
    }

    /**
     * Create a new DataStoreCache with a keyCache size of 128k keys and a specified
     * maximum cache size
     *
     * @param store underlying DataStore to cache
     * @param maxCacheSize maximum cache memory size
     */
    public DataStoreCache(DataStore store,long maxCacheSize,boolean cacheStoredData)
    {
        this(store,128*1024,maxCacheSize,cacheStoredData);
    }

    /**
     * Create a new DataStoreCache with the specified keyCache size and maximum cache size
     *
     * @param underlying underlying DataStore to cache
     * @param maxCacheKeys maximum size for key storage cache
     * @param maxCacheSize maximum cache memory size
     * @param cacheStoredData true to cache stored data in memory, false to only remember length
     */
    public DataStoreCache(DataStore underlying, int maxCacheKeys, long maxCacheSize, boolean cacheStoredData)
    {
        this.underlying = underlying;
        this.maxCachedKeys = maxCacheKeys;
        this.maxCacheSize = maxCacheSize;
        this.cacheStoredData = cacheStoredData;
        this.currentCacheSize = 0;
        // Access-ordered maps: every get or put moves an entry to the end, so iteration starts at
        // the least recently used entry, which the eviction loops remove first. Both maps and both
        // counters are guarded by the dataCache lock.
        this.dataCache = new LinkedHashMap(1024,(float)0.7,true);
        this.lengthCache = new LinkedHashMap(1024,(float)0.7,true);
    }

    /**
     * Close down the cache and associated storage
     */
    @Override
    public void close() throws IOException {
        // The underlying store is closed first; the cache is emptied under the lock afterwards.
        underlying.close();
        synchronized(dataCache) {
            dataCache.clear();
            lengthCache.clear();
            currentCacheSize = 0;
        }
    }

    /**
     * Get the size of a stored block of data
     * @param reference reference to the data to get
     * @return the length of the data, or a negative value if the reference is unknown
     */
    @Override
    public int getDataSize(long reference) throws IOException {
        // Reference 0 is the null reference and is never passed to the underlying store.
        if(reference == 0) {
            throw new IOException("Cannot get size of null data reference");
        }
        Long k = new Long(reference);
        synchronized(dataCache) {
            totalAccesses++;
            byte[] data = (byte[])dataCache.get(k);
            if(data != null) {
                return data.length;
            }
            Integer len = (Integer)lengthCache.get(k);
            if(len != null) {
                return len;
            }
            cacheMisses++;
        }
        // The underlying call runs outside the lock so a slow read does not block other cache
        // users.
        int length = underlying.getDataSize(reference);
        // Negative lengths for unknown references are not cached, so the underlying store is asked
        // again each time.
        if(length < 0) {
            return length;
        }
        //we don't pull the data into the cache here as often the length is needed simply to
        //allocate the required buffer for returning the data, in which case having the data in
        //the cache will not help but would instead force unneccessary extra data to be read
        
        addLengthToCache(k,length);
        return length;
    }

    /**
     * Add a key's data length to the cache
     * @param k key to add
     * @param len length to add
     */
    private void addLengthToCache(Long k,int len) {
        synchronized(dataCache) {
            // An existing length is kept; the get also marks it as recently used.
            Object prevVal = lengthCache.get(k);
            if(prevVal != null) {
                return;
            }
            lengthCache.put(k,len);
            // Removing 8 entries per overflow brings the count back under the limit; with 131072
            // keys allowed, 131073 after the put drop to 131065.
            if(lengthCache.size() > maxCachedKeys) {
                //slightly over the limit on keys cached, free up some memory
                Iterator it = lengthCache.keySet().iterator();
                for(int c=0;c<8 && it.hasNext();c++) {
                    it.next();
                    it.remove();
                }
            }
        }
    }

    /**
     * Add a value to the cache, freeing up space if neccessary
     * @param k key to add
     * @param value value to add
     */
    private void addDataToCache(Long k,byte value[]) {
        synchronized(dataCache) {
            //add the value, less any value it replaces
            byte[] prevData = (byte[])dataCache.put(k,value);
            currentCacheSize += value.length - (prevData == null ? 0 : prevData.length);
            // Each insert evicts at most 8 least recently used entries, so the size can stay above
            // maxCacheSize until later inserts. With 8 or fewer entries cached, the value just
            // added can be evicted as well.
            if(currentCacheSize > maxCacheSize || dataCache.size() > maxCachedKeys) {
                //slightly over the size limit, free up some memory
                Iterator it = dataCache.entrySet().iterator();
                for(int c=0;c<8 && it.hasNext();c++) {
                    Map.Entry me = (Map.Entry)it.next();
                    Long aKey= (Long)me.getKey();
                    byte[] aData = (byte[])me.getValue();
                    it.remove();
                    currentCacheSize -= aData.length;
                    // An evicted block keeps its length in lengthCache, so getDataSize still
                    // avoids the underlying store. This call re-enters the dataCache lock, which
                    // Java monitors allow.
                    addLengthToCache(aKey,aData.length);
                }
            }
        }

    }
    
    /**
     * Read a block of stored data. The buffer must be big enough to contain the data
     * @param reference reference to the data to get, as returned from {@link #storeData}
     * @param buffer buffer to store the data in
     * @param offset destination offset to start storing in buffer
     * @return the length of the data retrieved
     * @throws IOException if an error occurs, the reference was not found or the stored data was larger than the supplied buffer
     * @throws NullPointerException if the reference is 0 (null)
     */
    @Override
    public int readData(long reference,byte[] buffer,int offset) throws IOException
    {
        if(reference == 0) {
            throw new NullPointerException("Cannot access the null(=0) data reference");
        }

        int maxLength = buffer.length - offset;
        // Returns 0 without looking up the reference when the buffer has no room after offset.
        if(maxLength <= 0) {
            return 0;
        }
        
        byte[] data = getDataBuffer(reference);
        if(maxLength < data.length) {
            throw new IOException("Not enough space in supplied buffer");
        }
        // Copies out of the cached array so the caller never holds the shared cache buffer.
        System.arraycopy(data,0,buffer,offset,data.length);
        return data.length;
    }

    /**
     * Get an internal data buffer for a key
     * @param reference reference to the data to get
     * @return the data, never null, for the key
     */
    private byte[] getDataBuffer(long reference) throws IOException {
        // Returns the cached array itself. Callers must copy rather than modify it, as readData,
        // readFully and storePartialData do.
        byte[] data = null;
        Long k = new Long(reference);
        synchronized(dataCache) {
            data = (byte[])dataCache.get(k);
        }
        if(data != null) {
            return data; //got it right out of the cache
        }
        int length = getDataSize(reference);
        if(length < 0) {
            throw new IOException("Unknown reference "+Long.toHexString(reference));
        }
        //data not in cache, load it from disk and add to cache for next time
        data = new byte[length];
        // The lock is not held while loading. Two threads can load the same reference, and the
        // later addDataToCache replaces the earlier array.
        if(underlying.readData(reference,data,0) < data.length) {
            throw new IOException("Data underflow during read");
        }
        addDataToCache(k,data);
        return data;
    }

    /**
     * Store a block of data
     * @param data buffer to retrieve data from
     * @param position index within the buffer to start copying from
     * @param maxLength maximum number of bytes to store, if there's less than this many bytes from offset in the buffer, fewer will be stored
     * @return a reference to the stored data
     * @throws IOException if there is no data to store, or an error occurs.
     */
    @Override
    public long storeData(byte data[],int position,int maxLength) throws IOException {
        if(data == null) {
            throw new NullPointerException();
        }
        // Stores only the bytes available after position; a 10 byte buffer from position 4 with
        // maxLength 100 stores 6 bytes.
        int length = Math.min(data.length-position,maxLength);
        if(length == 0) {
            throw new IOException("No data to store - zero buffer length");
        }
        long reference = underlying.storeData(data,position,length);

        Long k = new Long(reference);
        if(cacheStoredData) {
            // A private copy is cached so later changes to the caller's array do not alter the
            // cached data.
            byte[] d = new byte[length];
            System.arraycopy(data,position,d,0,length);
            addDataToCache(k,d);
        } else {
            addLengthToCache(k,length);
        }
        return reference;
    }

    /**
     * Special read call that starts at a specified offset inside the specified record
     * @param reference data block to read from, as returned from {@link #storeData}
     * @param startOffset offset in the stored data to start reading from
     * @param buffer buffer to store the retrieved data in
     * @param position offset in the destination buffer to start storing
     * @param maxLength the maximum number of bytes we should read into the buffer
     * @return the number of bytes stored in the buffer - this will be less than maxLength only if we hit the end of the stored data
     */
    public int readFully(long reference,int startOffset,byte buffer[],int position,int maxLength) throws IOException {
        if(buffer == null) {
            throw new NullPointerException();
        }

        int copyLen = Math.min(buffer.length - position,maxLength);
        if(copyLen < 0 ) {
            throw new IOException("Invalid destination buffer offset/length");
        }
        if(copyLen == 0) {
            return 0;
        }
        byte[] data = getDataBuffer(reference);
        // A startOffset equal to the stored length is allowed and returns 0.
        if(startOffset > data.length) {
            throw new IOException("Store offset out of range (larger than stored data length)");
        }
        //cut the copyLen to the amount of data we have after startOffset
        copyLen = Math.min(data.length-startOffset,copyLen);
        if(copyLen == 0) {
            return 0;
        }
        System.arraycopy(data,startOffset,buffer,position,copyLen);
        return copyLen;
    }

    /**
     * Special write call that stores bytes at a specified offset in a previously stored data item.
     * Note that if you use this <strong>once</strong>, the new returned data reference will still be lost
     * if youre updating a cluster or main repository file that keeps the database references, so it is rarely
     * used.
     * @param reference previously stored data block to write to, as returned from {@link #storeData}
     * @param startOffset offset in the stored data to start writing to
     * @param buffer buffer to retrieve the data from
     * @param position offset in the source buffer to start reading from
     * @param maxLength the maximum number of bytes we should store into the buffer
     * @return a new reference to the stored data: only use the new reference from now on. If the stored data is unchanged, this will be the same reference, otherwise a new block will have been allocated, and the reference returned
     */
    public long storePartialData(long reference,int startOffset,byte buffer[],int position,int maxLength) throws IOException {
        if(buffer == null) {
            throw new NullPointerException();
        }

        int copyLen = Math.min(buffer.length - position,maxLength);
        if(copyLen < 0 ) {
            throw new IOException("Invalid destination buffer offset/length");
        }
        if(copyLen == 0) {
            return reference; //no change needed
        }
        byte[] data = getDataBuffer(reference);
        if(startOffset > data.length) {
            throw new IOException("Store offset out of range (larger than stored data length)");
        }
        //cut the copyLen to the amount of data we have after startOffset
        copyLen = Math.min(data.length-startOffset,copyLen);
        if(copyLen == 0) {
            return reference; //no change needed
        }
        
        //check that the data we're overwriting is not already the same value, as we don't want
        //to allocate new storage unless we actually update something
        boolean needUpdate = false;
        // Comparing first lets an unchanged range return the same reference without storing a new
        // block.
        for(int i=position,j=startOffset;i<position+copyLen;i++,j++) {
            if(data[j] != buffer[i]) {
                needUpdate = true;
                break;
            }
        }
        if(!needUpdate) {
            return reference; //no change needed
        }
        
        //copy the stored data, add the changes, and store back to the underlying storage
        byte newData[] = new byte[data.length];
        System.arraycopy(data,0,newData,0,data.length);
        System.arraycopy(buffer,position,newData,startOffset,copyLen);
        // The whole block is stored again, so even a one-byte change costs a full-size write and
        // yields a new reference.
        return storeData(newData,0,newData.length); //done - we have a new reference to use
    }

}
