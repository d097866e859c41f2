package org.mivitec.store;

import java.io.IOException;

/**
 * Interface for classes that store actual key values
 */
public interface DataRepository {

    /**
     * Get the total number of values stored
     * @return total number of values stored
     */
    long getTotalValuesCount();

    /**
     * Get the latest value for the specified key value
     * <p>Unlike <code>getValue(key,timeNow)</code> this will show the most extreme future value for the key</p>
     * @param key key value to search for
     * @return latest value for the key, or null if the key was not found
     */
    KeyValue getLatestValue(String key) throws IOException;

    /**
     * Get the earliest value for the specified key value
     * <p>Unlike <code>getValue(key,1)</code> this will show the most extreme past value for the key</p>
     * @param key key value to search for
     * @return earliest value for the key, or null if the key was not found
     */
    KeyValue getEarliestValue(String key) throws IOException;

    /**
     * Get the latest value of the specified key at a given date
     * @param key key value to search for
     * @param asAt timestamp to retrieve the latest value 'before or at'
     * @return value for the key, or null if the key was not found (before the requested date)
     */
    KeyValue getValue(String key,long asAt) throws IOException;

    /**
     * Get multiple key values at a given time
     * @param keys keys to search for
     * @param asAt timestamp to retrieve the latest value 'before or at' for each key
     * @param results an array of the same length as keys to hold the results - in case result[i] is set to null, that key value did not exist at all before the given time
     */
    void getValues(String keys[],long asAt,KeyValue[] results) throws IOException;

    /**
     * Get all values of the specified key in a specified time range
     * @param key key value to search for
     * @param startTime start of date range, inclusive
     * @param endTime end of date range, inclusive
     * @param results an array to store the search results in
     * @param position index of the first empty position in results to write to
     * @return the number of values stored in the results array
     */
    int getValues(String key,long startTime,long endTime,KeyValue[] results,int position) throws IOException;

    /**
     * Store a new value for the specified key
     * @param value key/value to store
     * @return the actual key/value stored - if the value in <code>value</code> was stored with an earlier timestamp than the latest currently stored, the timestamp will be adjusted to the latest one. Returns null if a null value is set for a key that had never existed before or already has a null value.
     */
    KeyValue setValue(KeyValue value) throws IOException;

    /**
     * Get the smallest and largest keys, and largest and smallest timestamps currently stored
     * @param existing null or an object to be reused for performance reasons - will fill in the fields and return the object
     * @return an object with the fields smallestKey, largestKey, earliestTime and latestTime filled in
     */
    KeyTimeBounds getBounds(KeyTimeBounds existing) throws IOException;

    /**
     * Visit all keys in date range that begin with the specified prefix
     * @param keyPrefix prefix of keys to search, may be null to visit all keys
     * @param startTime start date to visit keys after, inclusive
     * @param endTime end date to visit keys before or at, inclusive, negative for no end date
     * @param handler handler to visit all keys
     */
    void searchKeys(String keyPrefix,long startTime,long endTime,KeySearchHandler handler) throws IOException;

}
