package org.mivitec.store;

import java.io.IOException;
import java.util.HashMap;

/**
 * A simple in memory based data store. This holds values only.
 */
public class MemoryDataStore implements DataStore {

	/** Maximum amount of data that can be stored in bytes */
	private int maxSize;

	private HashMap index;
	private int referenceID;
	private int currentSize;
	private boolean closed = false;

	/**
	 * Instantiate a new data store instance
	 * 
	 * @param maxSize
	 *            the maximum size of the store in bytes
	 */
	public MemoryDataStore(int maxSize) {
		this.maxSize = maxSize;
		currentSize = 0;
		index = new HashMap();
	}

	private void checkClosed() throws IOException {
		if (closed)
			throw new IOException("store closed");
	}

	/**
	 * The reference is boxed to an Integer key. Callers cast the long reference down to int.
	 */
	protected byte[] getData(int reference) throws IOException {
		synchronized (index) {
			checkClosed();
			return (byte[]) index.get(reference);
		}
	}

	public int getDataSize(long reference) throws IOException {
		byte[] b = getData((int) reference);
		return b == null ? -1 : b.length;
	}

	public int readData(long reference, byte[] buf, int off) throws IOException {
		byte[] d = getData((int) reference);
		if (d == null)
			throw new IOException("Unknown data reference "
					+ Long.toHexString(reference));
		if (d.length > (buf.length - off))
			throw new IOException("Not enough space in buffer for data");
		System.arraycopy(d, 0, buf, off, d.length);
		return d.length;

	}

	/**
	 * Store the data in the buffer, returning a reference
	 * 
	 * @return the reference
	 */
	public long storeData(byte[] buf, int off, int len) throws IOException {

		// Check we aren't closed...

		checkClosed();

		// This unlocked check avoids copying when the store is full. It is repeated under the
		// lock.
		if (currentSize >= maxSize)
			throw new IOException("No space left in data store");

		/* Copy the data to save */

		byte[] buffer = new byte[Math.min(buf.length - off, len)];
		System.arraycopy(buf, off, buffer, 0, buffer.length);

		int ref = 0;

		/* Do the storing and index handling... */

		synchronized (index) {

			// check again now that we are synced up

			checkClosed();

			// A block that would bring the size to exactly maxSize is refused.
			if (currentSize + buffer.length >= maxSize)
				throw new IOException("No space left in data store");
			if (index.size() >= Integer.MAX_VALUE)
				throw new IOException("No space left in data store");

			currentSize += buffer.length;

			/* Update the index */

			ref = index.size() + 1;
			index.put(ref, buffer);
		}

		return ref;
	}

	/* Close the data store. No data can be stored or read after this. */

	public void close() throws IOException {
		closed = true;
	}
}
