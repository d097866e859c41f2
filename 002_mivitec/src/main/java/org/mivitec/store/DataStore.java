package org.mivitec.store;

import java.io.IOException;

/**
 * Interface for generic blob storage
 */
public interface DataStore {

    /**
     * Get the size of a stored block of data
     * @param offset reference to the stored data
     * @return the length of the data, negative if the reference is unknown
     */
    public int getDataSize(long offset) throws IOException;

    /**
     * Read an entire block of stored data into a buffer
     * @param offset reference to the stored data
     * @param buffer buffer to store the data in
     * @param position index within the buffer to start storing at
     * @return the length of the data read
     */
    public int readData(long offset,byte buffer[],int position) throws IOException;
        
    /**
     * Store a block of data
     * @param data buffer to retrieve data from
     * @param position index within the buffer to start copying from
     * @param length maximum number of bytes to store, if there's less than this many bytes in the buffer, fewer will be stored
     */
    public long storeData(byte data[],int position,int length) throws IOException;

    /**
     * Close the data store - further calls may throw IOException
     */
    void close() throws IOException;
}
