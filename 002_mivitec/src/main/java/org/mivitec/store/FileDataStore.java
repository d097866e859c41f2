package org.mivitec.store;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.Adler32;

/**
 * A data store that uses a simple index at the start of the file
 * to provide access to the data, with a fixed component of each index entry
 * stored in the data segment for reconstruction.<br><br>
 * 
 * In this way, the following simple index structure is possible:
 * <pre>
 * ============================
 * | magic | version | size   |
 * ============================
 * | index                    |
 * ============================
 * | data                     |
 * ============================
 * </pre>
 * <br><br>
 * 
 * Note that although the index structure is maintained, and can limit the
 * data that is available within the store, it is in fact completely decoupled
 * from the data and references held within the data structure.  The information
 * in the index is useful only to provide a minimum working set to perform field
 * searches.
 * 
 * Every time changes are made to the index, a re-write of the whole is 
 * performed to keep the structure in tact.  However, this has a fixed cost
 * that is small for small sized indices - the assumption here is that an 
 * append only data structure writes a lot, and does not have too much data
 * per store.
 * 
 */
public class FileDataStore implements DataStore {

	public static final long MAGIC_MARKER = 65657783364L;

	public static final long VERSION = 1;

	public static final long RECORD_MARKER = 64584068032L;

	/**
	 * Totals 64 bytes. Opened time sits at offset 36, closed time at 44 and the clean-stop flag at
	 * 52, so HEADER_SIZE - 28 and HEADER_SIZE - 20 address the opened and closed fields.
	 */
	private static final int HEADER_SIZE = 
		  8 //magic number
        + 8 //version
        + 8 //total size 
        + 4 //block size
		+ 8 //created
		+ 8 //opened timestamp
		+ 8 //closed timestamp
		+ 4 //stopped cleanly flag
		+ 8; //reserved
	
	/**
	 * Totals 32 bytes. An unused slot is all 0xFF bytes, which reads back as id -1.
	 */
	private static final int INDEX_SIZE = 
		  8 // id
		+ 4 // length
		+ 4 // crc32
		+ 8 // md5 checksum
		+ 8; // md5 checksum

	private long maxID;
	
	private File src;
	
	private RandomAccessFile raf;
	
	private FileChannel channel;
	
	private int blockSize;
	
	private int blockCount;
	
	private int dataStart;
	
	private int dataBlockSize;
	
	/**
	 * Slot number of the highest block in use. New data always goes into the slots after it.
	 */
	private int maxIndexPosition;
	
	private long totalSize;
	
	private long creationTime;

	private long lastClosed;

	private long lastOpened;
	
	private Sweeper sweeper;
	
	private CSLocal localChecksums;
	
	/**
	 * Keyed by Long id. check32Index maps the low 16 bits of an entry's Adler32 to the list of
	 * entries sharing them. storeData locks a list first, then indexMap inside it.
	 */
	private HashMap indexMap;
	
	private HashMap check32Index;
	
	/**
	 * Changed only under the indexMap lock. The sweeper reads it without the lock just to decide
	 * whether a flush is due.
	 */
	private volatile long modificationCounter;
	
	private volatile boolean closed;
	
	/**
	 * Creates a new data store reference for the given store.  A store must previously
	 * have been formatted - see <code>formatNewStore</code>.  This method <em>does not</em>
	 * set whether the last shutdown was clean, because it cannot be sure that this store
	 * will be closed cleanly.  In fact it assumes ahead of time that the last shutdown was
	 * unclean, and the existance of any data within the store validates this.
	 * 
	 * <p>If the last shutdown was, in fact, clean, when the store is opened, it will be read
	 * from the index in the usual way.  If it was <em>not</em> clean, or has not yet been
	 * closed, the store will be iterated from end to end, and the index re-created from that.
	 * The re-created store is subjected to the same checksum operations so that no corrupt data
	 * will be inadvertantly loaded.
	 * 
	 * @param src
	 * @throws IOException
	 */
	public FileDataStore(File src) throws IOException {
		this.src = src;
		if	( !src.exists() )	throw new IOException("File " + src + " not found");
		// Only the header is required. Formatting writes just the header and index, so the data
		// region may be shorter than totalSize.
		if	( src.length() < HEADER_SIZE ) throw new IOException("File " + src + " not formatted as a simple store");
		raf = new RandomAccessFile(src, "rw");
		if	( raf.readLong() != MAGIC_MARKER )		throw new IOException("File " + src + " is not a Xanadu file store");
		if	( raf.readLong() != VERSION )			throw new IOException("File " + src + " version not compatible");
		
		maxID = 0;
		maxIndexPosition = 0;
		localChecksums = new CSLocal();
		sweeper = new Sweeper();
		
		totalSize = raf.readLong();
		blockSize = raf.readInt();
		creationTime = raf.readLong();
		lastOpened = raf.readLong();
		lastClosed = raf.readLong();
		// Positive only after close has written 1. Formatting writes 0, and this constructor sets
		// it to -1 further down.
		int openFlag = raf.readInt();

		// each data block is followed by a copy of its index entry and the record marker
		dataBlockSize = INDEX_SIZE + 8 + blockSize;
		// Uses totalSize from the header, not the file length. E.g. totalSize 1047840, blockSize
		// 1024: dataBlockSize 1064, blockCount 1047776 / 1096 = 956, dataStart 64 + 956 * 32 =
		// 30656.
		blockCount = (int)((totalSize - HEADER_SIZE)/(INDEX_SIZE + dataBlockSize));
		dataStart = HEADER_SIZE + blockCount * INDEX_SIZE;
		
		channel = raf.getChannel();
		
		byte[] indexData = new byte[INDEX_SIZE * blockCount];
		Arrays.fill(indexData, (byte)-1);
		ByteBuffer indexBuffer = ByteBuffer.wrap(indexData);
		ByteBuffer buf = ByteBuffer.allocateDirect(INDEX_SIZE + 8);
		
		if	(openFlag > 0 )	{
			// went down cleanly last time - do not need to recreate index
			channel.position(HEADER_SIZE);
			while (indexBuffer.hasRemaining())	channel.read(indexBuffer);
			indexBuffer.flip();
		} else {
			// must re-create the index information by iterating through data blocks
			indexBuffer.clear();
			int i = 0;
			long pos = -1;
			// data streams have to be 'nicely' sized as otherwise catching end of file
			// becomes impossible
			while ( (pos = dataStart + i * (long)dataBlockSize + blockSize) + 8 + INDEX_SIZE <= channel.size()) {
				channel.position(pos);
				// read tail section
				buf.clear();
				while (buf.hasRemaining()) channel.read(buf);
				
				// The marker follows the index copy. storeData writes it after the block's data,
				// so a block without it is left as an empty slot.
				long recordMarker = buf.getLong(INDEX_SIZE);
				if ( recordMarker == RECORD_MARKER ) {
					// Entry is valid
					indexBuffer.putLong(buf.getLong(0));
					indexBuffer.putInt(buf.getInt(8));
					indexBuffer.putInt(buf.getInt(12));
					indexBuffer.putLong(buf.getLong(16));
					indexBuffer.putLong(buf.getLong(24));
				} else {
					// invalid - may be a partial write
					indexBuffer.position(indexBuffer.position() + INDEX_SIZE);
				}
				i++;
			}
			indexBuffer.rewind();
		}
		// Now have an index data block to construct data with
		
		indexMap = new HashMap();
		// Slots are visited in ascending order, so an id found in several slots registers them in
		// the order readData follows.
		for (int i = 0; i < blockCount; i++ ) {
			Long id = indexBuffer.getLong();
			int length = indexBuffer.getInt();
			int check32 = indexBuffer.getInt();
			long md5_1 = indexBuffer.getLong();
			long md5_2 = indexBuffer.getLong();
			if	( id != -1 ) {
				maxID = Math.max(maxID, id.longValue());
                maxIndexPosition = i;
                IndexEntry entry = (IndexEntry)indexMap.get(id);
                if ( entry == null ) {
                    entry = new IndexEntry(id, length, check32, md5_1, md5_2);
                    indexMap.put(id, entry);
                } else {
                    entry.checkEntry(length, check32, md5_1, md5_2);
                }
                entry.registerBlock(i);
			}
		}
        
        check32Index = new HashMap();
        Iterator it = indexMap.values().iterator();
        while(it.hasNext()) {
        	IndexEntry e = (IndexEntry)it.next();
            // An entry survives only if every block it needs was found and all copies agree.
            if ( e.pos != e.blockPositions.length )	e.valid = false;
        	if(e.valid) {
	    		Integer check16 = Integer.valueOf(65535 & e.check32);
        		ArrayList list = (ArrayList)check32Index.get(check16);
		    	if ( list == null ) {
        			list = new ArrayList(2);
			    	check32Index.put(check16, list);
        		}
    			list.add(e);
        	} else	{
        		// incomplete or inconsistent entry - drop it
        		it.remove();
        	}
        }
        
		// Writes opened time, closed time -1 and flag -1 from offset 36. Until close writes the
		// flag as 1, a crash makes the next open rebuild from the data blocks.
		buf.clear();
		buf.limit(20);
		buf.putLong(System.currentTimeMillis());
		buf.putLong(-1);
		buf.putInt(-1);
		buf.flip();
		channel.position(HEADER_SIZE - 28);
		while(buf.hasRemaining())	channel.write(buf);

		closed = false;
		modificationCounter = 0;
		
		// start sweeper thread (to flush data out to disk)
		new Thread(sweeper).start();
	}
	
	/**
	 * Flushes the index structure out to disk.  The whole index is re-written each and every
	 * time this method is called, regardless of any changes made.
	 * @return the modification counter that was flushed, or -1 if the store is closed
	 * @throws IOException
	 */
	private long flushIndex(boolean ignoreClosed) throws IOException {
		// The image and the counter are taken together under the indexMap lock. The disk write
		// happens under the sweeper lock, so it cannot interleave with close. Once closed, only
		// close's own call, with ignoreClosed, still writes.
		long mc = 0;
		byte[] indexData = new byte[INDEX_SIZE * blockCount]; 
		Arrays.fill(indexData, (byte)-1);
		ByteBuffer indexBuffer = ByteBuffer.wrap(indexData);
		synchronized (indexMap)	{
			Iterator it = indexMap.values().iterator();
			while (it.hasNext()) {
				IndexEntry e = (IndexEntry)it.next();
				for (int i = 0; i < e.blockPositions.length; i++ ) {
					indexBuffer.position(e.blockPositions[i] * INDEX_SIZE);
					indexBuffer.putLong(e.id);
					indexBuffer.putInt(e.length);
					indexBuffer.putInt(e.check32);
					indexBuffer.putLong(e.md5_1);
					indexBuffer.putLong(e.md5_2);
				}
			}
			mc = modificationCounter;
		}		
		indexBuffer.clear();
		long position = HEADER_SIZE;
		synchronized (sweeper) {
			if (closed && !ignoreClosed)	return -1;
			while (indexBuffer.hasRemaining()) {
				int c = channel.write(indexBuffer,position);
				position += c;
			}
			// Forces file content. Metadata is not required to be written.
			channel.force(false);
		}
		return mc;
	}
	
	public long getModificationCounter()	{
		synchronized (indexMap) {
			return modificationCounter;
		}
	}

	/**
	 * Inner class.  Thread that runs every 30 seconds to flush the index out to disk
	 * if there have been any changes made since the last idle period.
	 * 
	 *
	 */
	private class Sweeper implements Runnable {
		public void run() {
			// -1 differs from the starting counter 0, so the first wake always flushes. Keeping
			// the flushed counter means changes made during a write cause another flush next
			// cycle.
			long lastMC = -1;
			while (!closed) {
				try {
					Thread.sleep(30000);
					if(modificationCounter != lastMC) {
						lastMC = flushIndex(false);
						if (lastMC >= 0 )	
							System.out.println("Flushed index and data to disk " + new Date());
					}
				} catch(Throwable t)	{
					System.err.println("Failed to flush index to disk " + new Date() + ": " + t);
				}
			}
		}
	}
	
	public void close() throws IOException {
		// Taking the sweeper lock lets a flush already in progress finish. Later flushIndex(false)
		// calls return -1.
		synchronized (sweeper) {
			closed = true;
			flushIndex(true);
		}
		ByteBuffer buf = ByteBuffer.allocate(4 + 8);
		buf.putLong(System.currentTimeMillis());
		buf.putInt(1);
		buf.flip();
		// Offset 44: closed time, then flag 1 marking a clean stop.
		int position = HEADER_SIZE - 20;
		while(buf.hasRemaining())	position += channel.write(buf, position);
		channel.force(true);
		channel.close();
		raf.close();
	}
	
	class IndexEntry		{
		boolean valid;
		long id;
		long md5_1;
		long md5_2;
		// holds the corresponding blocks that hold this entry
		int[] blockPositions;
		int length;
		int check32;
		int pos;
		
		IndexEntry(long id, int length, int check32, long md5_1, long md5_2) {
			this.length = length;
			this.id = id;
			this.check32 = check32;
			this.md5_1 = md5_1;
			this.md5_2 = md5_2;
			blockPositions = new int[Math.max(0, length - 1)
					/ blockSize + 1];
			Arrays.fill(blockPositions, -1);
			pos = 0;
			valid = true;
		}
		
		void registerBlock(int blockIndex)	{
			// A surplus block marks the entry invalid instead of overflowing the array.
			if(pos >= blockPositions.length)	{
				valid = false;
			} else {
				blockPositions[pos++] = blockIndex;
			}
		}
        
        void checkEntry(int length, int check32, long md5_1, long md5_2) {
            valid = valid && (this.length == length); 
            valid = valid && (this.check32 == check32); 
            valid = valid && (this.md5_1 == md5_1); 
            valid = valid && (this.md5_2 == md5_2); 
        }
		
		boolean dataMatches(int check32, long md5_1, long md5_2, byte[] data, int offset, int length) throws IOException {
			if	(this.length != length)	return false;
			// Bytes are compared only when all checksums match. This reads the stored copy from
			// disk.
			if(this.check32 == check32 && this.md5_1 == md5_1 && this.md5_2 == md5_2) {
				byte[] testBytes = new byte[this.length];
				readData(testBytes, 0);
				for (int i = 0, j = offset; i < testBytes.length; i++, j++) {
					if	(testBytes[i] != data[j])	return false;
				}
				return true;
			}
			return false;
		}
		
		int readData(byte[] buffer, int offset) throws IOException {
			int maxLen = buffer.length - offset;
			if ( maxLen < 0 ) throw new IOException("Offset out of range");
			if ( maxLen < length ) throw new IOException("Data too large to fit into supplied buffer");
			if	(closed) 	throw new IOException("store closed");
			ByteBuffer buf = ByteBuffer.wrap(buffer, offset, length);
			int remaining = length;
			for (int i = 0; i < blockPositions.length; i++ ) {
				// Block data starts at the front of each slot's data block. E.g. length 2500 with
				// blockSize 1024 reads 1024, 1024, then 452 bytes.
				long pos = dataStart + (long)blockPositions[i] * dataBlockSize;
				int amountToRead = Math.min(blockSize, remaining);
				buf.limit(buf.position() + amountToRead);
				while (buf.hasRemaining()) {
					if	(closed) 	throw new IOException("store closed");
					int c = channel.read(buf, pos);
					if (c < 0)	throw new EOFException("ERROR - internal read past end of data file");
					pos += c;
				}
				remaining -= amountToRead;
			}
			return length;
		}
	}

	public long getCreationTime() {
		return creationTime;
	}
	
	public long getLastOpenedTime() {
		return lastOpened;
	}
	
	public long getLastClosedTime() {
		return lastClosed;
	}

	public int getDataSize(long reference) throws IOException {
		synchronized (indexMap) {
			if	(closed)	throw new IOException("Data store closed");
			IndexEntry ie = (IndexEntry)indexMap.get(reference);
			if	( ie == null )	return -1;
			return ie.length;
		}
	}
	
	public int readData(long reference, byte[] buffer, int offset) throws IOException {
		IndexEntry iEntry = null;
		synchronized (indexMap)	{
			if	(closed)	throw new IOException("Data store closed");
			IndexEntry ie = (IndexEntry)indexMap.get(reference);
			if	( ie == null )	throw new IOException("Unknown reference " + Long.toHexString(reference));
			iEntry = ie;
		}
		// The read happens outside the lock so slow disk reads do not block lookups or stores.
		return iEntry.readData(buffer, offset);
	}
	
	class Checksums {
		Adler32 adler = new Adler32();
		MessageDigest md5;
		
		Checksums() {
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				// MD5 is expected to always be available
			}
		}
		
		int generate32bitChecksum(byte[] data, int offset, int length) {
			adler.reset();
			adler.update(data, offset, length);
			return (int)adler.getValue();
		}
		
		long[] generateMD5Checksum(byte[] data, int offset, int length) {
			md5.reset();
			md5.update(data, offset, length);
			byte[] checkBytes = md5.digest();
			try {
				// DataInputStream reads big-endian, so the 16-byte digest becomes two longs, high
				// bytes first.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(checkBytes));
				long[] checkSums = new long[2];
				checkSums[0] = dis.readLong();
				checkSums[1] = dis.readLong();
				return checkSums;
			} catch	(IOException e)	{
				throw new IllegalStateException();
			}
		}
	}
	
	/**
	 * Adler32 and MessageDigest keep state between calls, so each thread gets its own pair.
	 */
	class CSLocal extends ThreadLocal {
		protected Object initialValue() {
			return new Checksums();
		};
	}

	public long storeData(byte[] data, int offset, int length) throws IOException {
		if	( data == null )	throw new NullPointerException("Cannot store data from null data buffer");
		if	( offset + length > data.length ) throw new ArrayIndexOutOfBoundsException("Data buffer too short for required offset and length parameters");

		Checksums ck = (Checksums)localChecksums.get();
		int check32 = ck.generate32bitChecksum(data, offset, length);
		ArrayList list = null;
		// Same bucket key as check32Index built at open.
		Integer check16 = Integer.valueOf(65535 & check32);
		synchronized (indexMap)	{
    		list = (ArrayList)check32Index.get(check16);
            if ( list == null ) {
            	list = new ArrayList();
                check32Index.put(check16, list);
            }
		}		
		long[] md5 = ck.generateMD5Checksum(data, offset, length);
		
		// The bucket stays locked across the duplicate check and the insert, so identical bytes
		// stored concurrently get one id.
		synchronized(list) {
			// .. we've locked this group - lock relevant indexMap entries and check for a real match.
			Iterator fListIt = list.iterator();
			while( fListIt.hasNext() ) {
				IndexEntry matchingEntry = (IndexEntry)fListIt.next();
				if( matchingEntry.dataMatches(check32, md5[0],md5[1],data,offset,length) ) return matchingEntry.id;
			}
			// Not found - so must add this index entry and register with maps
			IndexEntry newEntry = null;
			long newId = 0;
			int blockIndex = 0;
			int blocksNeeded = Math.max(0, length - 1)
					/ blockSize + 1;
			synchronized (indexMap) {
				blockIndex = maxIndexPosition;
				// Using >= keeps the last new slot, blockIndex + blocksNeeded, below blockCount.
				if (blockIndex + blocksNeeded >= blockCount)
					throw new IOException("No space left in store");
				maxIndexPosition += blocksNeeded;
				// maxID is never below 0, so new ids start at 1 and are never 0.
				newId = ++maxID;
			}

			ByteBuffer dataBuf = ByteBuffer.wrap(data, offset, length);
			newEntry = new IndexEntry(newId, length, check32, md5[0], md5[1]);
			ByteBuffer infoBuf = ByteBuffer.allocate(INDEX_SIZE + 8);
			infoBuf.putLong(newEntry.id);
			infoBuf.putInt(newEntry.length);
			infoBuf.putInt(newEntry.check32);
			infoBuf.putLong(newEntry.md5_1);
			infoBuf.putLong(newEntry.md5_2);
			infoBuf.putLong(RECORD_MARKER);

			for (int i = 0; i < blocksNeeded; i++) {
				// New blocks take slots blockIndex + 1 through blockIndex + blocksNeeded.
				newEntry.registerBlock(blockIndex + i + 1);
				long dataPosition = dataStart
						+ ((long) newEntry.blockPositions[i]) * dataBlockSize;
				// The tail copy fills the last 40 bytes of the data block, after blockSize bytes
				// of data.
				long infoPosition = dataPosition + (dataBlockSize - (INDEX_SIZE + 8));
				int dataOffset = i * blockSize;
				int blockLength = Math.min(blockSize, length - dataOffset);
				if (blockLength <= 0)
					break;
				dataBuf.limit(offset + dataOffset + blockLength);
				dataBuf.position(offset + dataOffset);
				while (dataBuf.hasRemaining()) {
					if	(closed)	throw new IOException("store closed");
					dataPosition += channel.write(dataBuf, dataPosition);
				}
				// Data goes first and the tail with its record marker last, so a block cut short
				// by a crash has no marker.
				dataPosition = infoPosition;
				infoBuf.rewind();
				while (infoBuf.hasRemaining()) {
					if	(closed)	throw new IOException("store closed");
					dataPosition += channel.write(infoBuf, dataPosition);
				}
			}
			
			// The entry becomes visible only after all its blocks have been written.
			synchronized (indexMap) {
				indexMap.put(newEntry.id, newEntry);
				modificationCounter ++;
			}
			
			list.add(newEntry);
			return newEntry.id;
		}
	}

	/**
	 * Formats a new store file set up to store data based upon a single <code>FileDataStore</code>
	 * 
	 * 
	 * @throws IOException
	 */
	public static void formatNewStore(File file, long size, int blockSize) throws IOException {
		if (size < 1024 * 1024)
			throw new IOException("Total size must be greater than 1 MB");
		if (blockSize < 1024)
			throw new IOException("Block size must be greater than 1 kb");
		// each block needs an index entry plus a data block with its trailing index copy and record marker
		int provisionalBlockCount = (int)((size - HEADER_SIZE)/(72 + blockSize));
		if ( provisionalBlockCount < 128 || provisionalBlockCount > 1024 * 1024 * 128 )
			throw new IOException("Invalid block count - total size of " + size + " with block size " + blockSize + " would need an index with " + provisionalBlockCount + " blocks");
		// Rounds size down to whole blocks: 64 + 1096 * 956 = 1047840.
		size = HEADER_SIZE + (72L + blockSize) * provisionalBlockCount;
		file.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.writeLong(MAGIC_MARKER);
		raf.writeLong(VERSION);
		raf.writeLong(size);
		raf.writeInt(blockSize);
		raf.writeLong(System.currentTimeMillis());
		raf.writeLong(System.currentTimeMillis());
		raf.writeLong(System.currentTimeMillis());
		// A flag of 0 makes the first open scan the data blocks instead of trusting the index.
		raf.writeInt(0);  // not closed cleanly
        raf.writeLong(RECORD_MARKER);
		byte[] indexData = new byte[INDEX_SIZE * provisionalBlockCount];
		Arrays.fill(indexData, (byte)-1);
		raf.write(indexData);
		// Only the header and index are allocated. The data region grows as blocks are written.
		raf.setLength(HEADER_SIZE + indexData.length);
		raf.close();
	}
}
