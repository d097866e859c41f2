package org.mivitec.store;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implementation of interface DataRepository that stores data in a simple file
 * file structure.
 * <p>The file is an append-only list of records. The file is linked
 * to a memory based cache that stores the earliest and latest value for each key.
 * The file is scanned once on startup to load the cache.
 * All operations are synchronized on the RandomAccessFile raf.</p>
 * <p>Only one instance (or process) of this object should access a given file at any one
 * time.</p>
 * <p>Record format is:</p>
 * <ul>
 * <li>integer key index</li>
 * <li>short key length in bytes, -1 if the key was already written in an earlier record</li>
 * <li>key characters (only for a new key)</li>
 * <li>long integer time in milliseconds</li>
 * <li>long integer value</li>
 * <li>long integer record marker</li>
 * </ul>
 */
public class FileDataRepository implements DataRepository {

    private static final long RECORD_MARKER = 0xf0e0af37L;

    /**
     * File containing the database
     */
    private File source;
    /**
     * RandomAccessFile that contains the database
     */
    private RandomAccessFile raf;
    /**
     * List of all keys in the file
     */
    private ArrayList allKeys;
    /**
     * Earliest value for each key
     */
    private HashMap earliest;
    /**
     * Latest value for each key
     */
    private HashMap latest;
    /**
     * Mapping of key to index for all keys in the file
     */
    private HashMap keyIndex;
    /**
     * Position to write next key/value in the file
     */
    private long nextRecordPosition;
    /**
     * Total number of values stored
     */
    private long totalValues;
    /**
     * Smallest and largest timestamps stored
     */
    private long latestTime,earliestTime;
    /**
     * Smallest and largest keys stored
     */
    private String smallestKey,largestKey;

    /**
     * Create a new FileDataRepository around an existing or new file
     * @param source file to open or create, must be in read-write mode
     */
    public FileDataRepository(File source) throws IOException {
        this.source = source;
        this.totalValues = 0;
        // createNewFile leaves an existing file untouched, so reopening keeps its records.
        source.createNewFile();
        earliest = new HashMap();
        latest = new HashMap();
        keyIndex = new HashMap();
        allKeys = new ArrayList();
        nextRecordPosition = 0;
        raf = new RandomAccessFile(source,"rw");
        // The whole file is scanned here, so opening time grows with file size.
        preScanData();
    }

    /**
     * Get the total number of values stored
     * @return total number of values stored
     */
    @Override
    public long getTotalValuesCount() {
        synchronized (raf) {
            return totalValues;
        }
    }

    /**
     * Get the smallest and largest keys, and largest and smallest timestamps currently stored
     * @param existing null or an object to be reused for performance reasons - will fill in the fields and return the object
     * @return an object with the fields smallestKey, largestKey, earliestTime and latestTime filled in
     */
    @Override
    public KeyTimeBounds getBounds(KeyTimeBounds existing) throws IOException {
        if(existing == null) {
            existing = new KeyTimeBounds();
        }
        synchronized(raf) {
            existing.smallestKey = smallestKey;
            existing.largestKey = largestKey;
            existing.earliestTime = earliestTime;
            existing.latestTime = latestTime;
        }
        return existing;
    }

    /**
     * Scan through the file to load all keys, the earliest and latest value of each key
     * and the key and timestamp bounds, then set the nextRecordPosition field
     */
    private void preScanData() throws IOException {
        synchronized(raf) {
            // -1 marks that no record has been seen; for an empty file getBounds returns -1 times
            // and null keys.
            earliestTime = -1;
            latestTime = -1;
            largestKey = null;
            smallestKey = null;
            raf.seek(0);
            try {
                for(;;) {
                    // Remember where each record starts so that a short or unmarked record can be
                    // cut off, leaving only complete records in the file.
                    nextRecordPosition = raf.getFilePointer();
                    String key = null;
                    int keyIdx = raf.readInt();
                    short keyLen = raf.readShort();
                    if(keyLen >= 0) {
                        //New key - read it, added to the list once its record is complete
                        if(keyIdx != allKeys.size()) {
                            throw new IOException("Key index "+keyIdx+" not expected here");
                        }
                        StringBuffer keyBuf = new StringBuffer();
                        // keyLen counts bytes and each char takes two, so a 5-character key is
                        // stored with length 10.
                        for(int c=0;c<keyLen/2;c++) {
                            keyBuf.append(raf.readChar());
                        }
                        key = keyBuf.toString();
                    } else {
                        //Just look up the key
                        key = (String)allKeys.get(keyIdx);
                    }
                    long time = raf.readLong();
                    long valueRef = raf.readLong();
                    if(raf.readLong() != RECORD_MARKER) {
                        throw new EOFException();
                    }
                    // The key is registered only after the marker has been checked, so a torn
                    // record never adds a key.
                    if(keyLen >= 0) {
                        allKeys.add(key);
                        keyIndex.put(key,keyIdx);
                    }
                    totalValues++;
                    latestTime = Math.max(latestTime,time);
                    if(earliestTime < 0) {
                        earliestTime = time;
                    } else {
                        earliestTime = Math.min(earliestTime,time);
                    }
                    KeyValue val = new KeyValue(key,time,valueRef);
                    KeyValue anEarliest = (KeyValue)earliest.get(key);
                    if(anEarliest == null) {
                        // Records are read in file order, so the first record seen for a key is
                        // its earliest and the last one seen is its latest.
                        earliest.put(key,val);  //the earliest value found for a key
                        if(largestKey == null || key.compareTo(largestKey) > 0 ) {
                            largestKey = key;
                        }
                        if(smallestKey == null || key.compareTo(smallestKey) < 0 ) {
                            smallestKey = key;
                        }
                    }
                    latest.put(key,val);  //the latest value found so far for a key
                }
            } catch(EOFException e) {
                //done - reached end of file, drop the rest of a record torn by a crash
                raf.setLength(nextRecordPosition);
            }
        }
    }    

    /**
     * Close down the file store
     */
    public void close() throws IOException {
        synchronized(raf) {
            raf.close();
        }
    }

    /**
     * Visitor for the records of the data file
     */
    private class FileScanner {
        /**
         * The default visitor ends the scan at once; subclasses return true to keep reading.
         */
        boolean handleFileEntry(int keyRef,short keyReferenceLength,long time,long dataRecord) throws IOException {
            return false;
        }
    }

    /**
     * Scan the entire data file and call scanner.handleFileEntry as we go.
     * If handleFileEntry returns false, we quit.
     * @param scanner instance of an inner class of this object that will process the entry
     */
    private void scanFile(FileScanner scanner) throws IOException {
        // Callers must hold the raf lock, since this moves the file pointer and reads from the
        // start.
        try {
            raf.seek(0);
            byte husk[] = new byte[128];
            for(;;) {
                int keyIdx = raf.readInt();
                short keyLen = raf.readShort();
                // keyLen ends at 0 for a record that introduces a key and stays -1 for a repeated
                // key; that is the value handlers receive.
                while(keyLen > 0) {
                    //read key a bit at a time to avoid allocating huge buffers
                    int read = raf.read(husk,0,Math.min(keyLen,husk.length));
                    if(read < 0) {
                        throw new EOFException();
                    }
                    keyLen -= read;
                }
                long time = raf.readLong();
                long dataRecord = raf.readLong();
                // A record without the marker ends the scan the same way end of file does.
                if(raf.readLong() != RECORD_MARKER) {
                    throw new EOFException();
                }
                if(!scanner.handleFileEntry(keyIdx,keyLen,time,dataRecord)) {
                    return;
                }
            }
        } catch(EOFException e) {
            //Done - at end
        }
    }

    /**
     * Get the latest value for the specified key
     * <p>Unlike <code>getValue(key,timeNow)</code> this will show the most extreme future value for the key</p>
     * @param key key value to search for
     * @return value for the key, or null if the key was not found at all, or has a null value set
     */
    @Override
    public KeyValue getLatestValue(String key) throws IOException {
        synchronized(raf) {
            KeyValue kv = (KeyValue)latest.get(key);
            // A key whose latest record is a deletion is reported as not found.
            return (kv != null && !kv.isNullValue()) ? kv : null;
        }
    }

    /**
     * Get the earliest value for the specified key
     * <p>Unlike <code>getValue(key,1)</code> this will show the most extreme past value for the key</p>
     * @param key value to search for
     * @return value for the key, or null if the key was not found at all, or has a null value set
     */
    @Override
    public KeyValue getEarliestValue(String key) throws IOException {
        synchronized(raf) {
            KeyValue kv = (KeyValue)earliest.get(key);
            return (kv != null && !kv.isNullValue()) ? kv : null;
        }
    }

    /**
     * Inner class used to find a single key/value record
     */
    private class SingleValueSearcher extends FileScanner {

        int targetKeyIndex;
        KeyValue kv;
        long asAt;
        String key;

        @Override
        boolean handleFileEntry(int keyRef,short keyReferenceLength,long time,long dataRecord) throws IOException {
            // Times are non-decreasing in the file, so no later record can be at or before asAt.
            if(time > asAt) {
                return false;  //past the requested time, stop scanning
            }
            if(keyRef == targetKeyIndex) {
                kv = new KeyValue(key,time,dataRecord);
            }
            return true;
        }

    }

    /**
     * Get the latest value of the specified key at a given date
     * @param key key value to search for
     * @param asAt timestamp to retrieve the latest value 'before or at'
     * @return value for the key, or null if the key was not found (before the requested date)
     */
    @Override
    public KeyValue getValue(String key,long asAt) throws IOException {
        synchronized(raf) {
            KeyValue earl = (KeyValue)earliest.get(key);
            // Shortcuts using the in-memory earliest and latest values. Only an asAt between them
            // needs a file scan.
            if(earl == null || earl.getTime() > asAt) {
                return null; //no key stored at all before the specified time
            }
            KeyValue lat = (KeyValue)latest.get(key);
            // latest is always present when earliest is.
            if(lat.getTime() <= asAt) {
                return lat.isNullValue() ? null : lat; //latest found during initial scan is right
            }
            SingleValueSearcher ss = new SingleValueSearcher();
            ss.targetKeyIndex = ((Integer)keyIndex.get(key)).intValue();
            // Seeded with the earliest value. Each matching record up to asAt replaces it, so the
            // last one at or before asAt wins.
            ss.kv = earl;
            ss.key = key;
            ss.asAt = asAt;
            scanFile(ss);
            return ss.kv.isNullValue() ? null : ss.kv;
        }
    }

    /**
     * Inner class used to find multiple records at once
     */
    private class MultiValueSearcher extends FileScanner {

        KeyValue results[];
        HashMap keyIndices; //mapping Integer index to Integer position in result array
        long asAt;
        String keys[];

        @Override
        boolean handleFileEntry(int keyRef,short keyReferenceLength,long time,long dataRecord) throws IOException {
            if(time > asAt) {
                return false;  //no more needed results, return immediately
            }
            // Keys missing here were already answered from the in-memory values.
            Integer resultIndex = (Integer)keyIndices.get(keyRef);

            if(resultIndex != null) {
                int ridx  = resultIndex.intValue();
                results[ridx] = new KeyValue(keys[ridx],time,dataRecord);
            }
            return true;
        }
    }

    /**
     * Get multiple key values at a given time
     * @param keys keys to search for
     * @param asAt timestamp to retrieve the latest value 'before or at' for each key
     * @param results an array og the same lenfth as keys to hold the results - in case result[i] is set to null, that key value did not exist.
     */
    @Override
    public void getValues(String keys[],long asAt,KeyValue[] results) throws IOException {
        synchronized(raf) {
            HashMap keyIndices = new HashMap();
            for(int c=0;c<keys.length;c++) {
                KeyValue earl = (KeyValue)earliest.get(keys[c]);
                if(earl == null || earl.getTime() > asAt) {
                    results[c] = null; // key not existing
                    continue;
                }
                KeyValue lat = (KeyValue)latest.get(keys[c]);
                if(lat.getTime() <= asAt) {
                    results[c] = lat; // latest found right
                    continue;
                }
                // Maps file key index to result slot. Only keys whose asAt falls between their
                // earliest and latest records are left to the scan.
                keyIndices.put(keyIndex.get(keys[c]),c);
            }
            MultiValueSearcher ms = new MultiValueSearcher();
            ms.asAt = asAt;
            ms.keys = keys;
            ms.results = results;
            ms.keyIndices = keyIndices;
            scanFile(ms);
            // Null values, whether from the shortcut or the scan, mean the key was deleted as at
            // asAt and are reported as null.
            for(int c=0;c<results.length;c++) {
                if(results[c] != null && results[c].isNullValue()) {
                    //not really found - it's marked as deleted as at that time
                    results[c] = null;
                }
            }
        }
    }

    /**
     * Inner class used to find all values of a given key
     */
    private class TimelineSearcher extends FileScanner {

        int targetKeyIndex;
        KeyValue results[];
        KeyValue earliestBeforeStart;
        int position;
        int offset;
        long startTime;
        long endTime;
        String key;
        
        @Override
        boolean handleFileEntry(int keyRef,short keyReferenceLength,long time,long dataRecord) throws IOException {
            if(time > endTime) {
                // position == offset means nothing has been emitted yet, so the value in force at
                // startTime goes first. For example, values at 5, 10 and 20 with range 12..25
                // yield the value from 10, then the one from 20.
                if(position == offset && !earliestBeforeStart.isNullValue()) {
                    results[position++] = earliestBeforeStart;
                }
                return false;  //no more needed results, return immediately
            }
            if(targetKeyIndex != keyRef) {
                return true; //not what we're looking for
            }
            KeyValue foundValue = new KeyValue(key,time,dataRecord);
            if(time < startTime) {
                earliestBeforeStart = foundValue; //doesn't count as a result
            } else {
                if(position == offset && !earliestBeforeStart.isNullValue()) {
                    results[position++] = earliestBeforeStart;
                }
                // Stops when results is full, so the count can be smaller than the number of
                // values in range.
                if(position >= results.length) {
                    return false; //can't continue - no room for more results
                }
                results[position++] = foundValue;
                if(position >= results.length) {
                    return false; //no room for any more results - we're done
                }
            }
            return true;
        }
    }

    /**
     * Get all values of the specified key in a specified time range
     * @param key key to stored to get results for
     * @param startTime start of date range, inclusive
     * @param endTime end of date range, inclusive
     * @param results an array to store the search results in
     * @param position index of the first empty position in results to write to
     * @return the number of values stored in the results array
     */
    @Override
    public int getValues(String key,long startTime,long endTime,KeyValue[] results,int position) throws IOException {
        if(results == null) {
            throw new IOException("Null results array passed to getValues()");
        }
        if(results.length == 0) {
            return 0;
        }
        synchronized(raf) {
            KeyValue earliest = (KeyValue)this.earliest.get(key);
            if(earliest == null || earliest.getTime() > endTime) {
                return 0;  //no values to return
            }
            KeyValue latest = (KeyValue)this.latest.get(key);
            // The latest record is in force for the whole range, so it is the only result.
            if(latest.getTime() <= startTime) {
                if(latest.getTime() < startTime && latest.isNullValue()) {
                    return 0; //deleted before the range starts
                }
                results[position] = latest;
                return 1; //we know and have the latest values stored
            }
            TimelineSearcher ts = new TimelineSearcher();
            ts.targetKeyIndex = ((Integer)keyIndex.get(key)).intValue();
            // The null placeholder means the value in force before startTime is emitted only if
            // the scan finds a real one.
            ts.earliestBeforeStart = KeyValue.nullValue(key, 0); // set by the scan if a value is in force before startTime
            ts.key = key;
            ts.position = position;
            ts.offset = position;
            ts.startTime = startTime;
            ts.endTime = endTime;
            ts.results = results;

            scanFile(ts);
            // Number of entries written from position onward.
            return ts.position - position;
        }
    }

    /**
     * Store a new value for the specified key
     * @param v key/value to store
     * @return the actual key/value stored - if the value in <code>value</code> was stored with an earlier timestamp than the latest currently stored, the timestamp will be adjusted to the latest one. Returns null if a null value is set for a key that had never existed before or already has a null value.
     */
    @Override
    public KeyValue setValue(KeyValue v) throws IOException {
        synchronized(raf) {
            // Clamping keeps record times non-decreasing in file order, which lets every scanner
            // stop at the first record past its time limit. For example, with latestTime 500 a
            // value set at 300 is stored at 500.
            if(v.getTime() < latestTime) {
                //updating an earlier value, change to relative current time instead
                v = new KeyValue(v.getKey(),latestTime,v.getValueReference());
            }
            String key = v.getKey();
            // The key's byte length is written as a short. Rejecting keys of 16383 characters or
            // more keeps length*2 at or below 32764.
            if(key.length() >= 16383) {
                throw new IOException("Key too long (max 16383 characters");
            }
            KeyValue prevVal = (KeyValue)latest.get(key);
            if(prevVal != null) {
                // A null value marks a deletion. It is written only when the key currently has a
                // non-null latest value.
                if(prevVal.isNullValue() && v.isNullValue()) {
                    return null; //nothing to update, key already deleted
                }
            } else {
                if(v.isNullValue()) {
                    return null; //nothing to add, key was never found or set
                }
            }
            // Scans move the file pointer, so seek back to the append position before writing.
            raf.seek(nextRecordPosition);
            boolean newKey = false;
            Integer index = (Integer)keyIndex.get(key);
            if(index == null) {
                index = allKeys.size();
                newKey = true;
            }
            raf.writeInt(index.intValue());
            if(newKey) {
                raf.writeShort(key.length()*2);
                raf.writeChars(key);
            } else {
                raf.writeShort(-1);
            }
            raf.writeLong(v.getTime());
            raf.writeLong(v.getValueReference());
            raf.writeLong(RECORD_MARKER);
            // nextRecordPosition and the maps change only after a complete write. If a write
            // fails, the next record is written from the same position.
            nextRecordPosition = raf.getFilePointer();
            totalValues ++;
            if(newKey) {
                keyIndex.put(key,index);
                allKeys.add(key);
                if(largestKey == null || key.compareTo(largestKey) > 0 ) {
                    largestKey = key;
                }
                if(smallestKey == null || key.compareTo(smallestKey) < 0 ) {
                    smallestKey = key;
                }
            }
            // After clamping, the stored time is at least latestTime, so this only moves forward.
            latestTime = v.getTime();
            if(earliestTime < 0) {
                earliestTime = latestTime;
            }
            latest.put(key,v);
            // earliest keeps the first record for the key; later records, including deletions,
            // only replace latest.
            if(prevVal == null) {
                earliest.put(key,v); //first value ever for the key
            }
            return v;
        }
    }

    /**
     * Visit all keys in date range that begin with the specified prefix
     *
     * @param keyPrefix prefix of keys to search, may be null to visit all keys
     * @param startTime start date to visit keys after, inclusive
     * @param endTime end date to visit keys before or at, inclusive, negative for no end date
     * @param handler handler to visit all keys
     * @throws IOException
     */
    @Override
    public void searchKeys(String keyPrefix, long startTime, long endTime, KeySearchHandler handler) throws IOException {
        boolean endOfData = false;

        long position = 0;
        byte husk[] = new byte[128];

        int numResults = 0;
        // Results are gathered in batches of up to 1024 under the lock and handed to the handler
        // only after the lock is released, so the handler may call back into this repository.
        KeyValue[] results = new KeyValue[1024];

        //possible key indices for search
        HashSet possibleKeyIndices = null;
        // A negative endTime means no end date.
        if(endTime < 0) {
            endTime = Long.MAX_VALUE;
        }
        // An empty prefix matches every key, so it is handled as null.
        if(keyPrefix != null && keyPrefix.length() == 0 ) {
            keyPrefix = null;
        }

        //get all possible indices from the key prefix
        if(keyPrefix != null) {
            synchronized (raf) {
                // Matching indices are collected once, before scanning. When a prefix is given,
                // keys first stored during the search are not matched.
                possibleKeyIndices = new HashSet();
                for (int x = 0; x < allKeys.size(); x++) {
                    String s = (String) allKeys.get(x);
                    if (s.startsWith(keyPrefix)) {
                        possibleKeyIndices.add(x);
                    }
                }
            }
        }

        while(!endOfData) {
            try {
                synchronized (raf) {
                    //scan file for matching idx entries
                    numResults = 0;
                    raf.seek(position);
                    for(;;) {
                        int idx = raf.readInt();

                        short keyLen = raf.readShort();
                        while (keyLen > 0) {
                            //read key a bit at a time to avoid allocating huge buffers
                            int read = raf.read(husk, 0, Math.min(keyLen, husk.length));
                            if (read < 0) {
                                throw new EOFException();
                            }
                            keyLen -= read;
                        }

                        long time = raf.readLong();
                        long dataRecord = raf.readLong();
                        if (raf.readLong() != RECORD_MARKER) {
                            throw new EOFException();
                        }

                        // Saved after every complete record so the next batch resumes right after
                        // the last record consumed.
                        position = raf.getFilePointer(); //end of the current record

                        // Because times are in order, the first record past endTime ends the
                        // search; this is signalled with EOFException like the end of the file.
                        if (time < startTime) {
                            continue;
                        } else if (time > endTime) {
                            //past the end of the date range, nothing more to find
                            throw new EOFException();
                        }
                        if (keyPrefix != null && !possibleKeyIndices.contains(idx)) {
                            continue;
                        }

                        results[numResults++] = new KeyValue((String)allKeys.get(idx), time, dataRecord);
                        if (numResults >= results.length) {
                            break;
                        }
                    }
                }
                } catch (EOFException e) {
                    //Done - at end, publish last bits of data found
                    endOfData = true;
                }
                //publish the search results
                for (int c = 0; c < numResults; c++) {
                    // If the handler returns false, the search stops and the rest of the batch is
                    // dropped.
                    if (!handler.keyFound(results[c])) {
                        return; //stop searching
                    }
                }
        }
    }
}
