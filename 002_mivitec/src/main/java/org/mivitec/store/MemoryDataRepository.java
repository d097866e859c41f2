/*
 * Keeps an in-memory history of timestamped key values, all guarded by the lock on latestValues.
 * setValue prepends each accepted value to a newest-first linked list and updates per-key latest
 * and earliest maps, the overall key and time bounds, and a count. Lookups first check the maps
 * under the lock, then copy the list head and walk older links outside it. Null-valued entries
 * mark a key as cleared and are never returned to callers.
 */
package org.mivitec.store;

import java.io.IOException;
import java.util.HashMap;

public class MemoryDataRepository implements DataRepository {

	/**
	 * Immutable list node; previous points to the next older entry, so a head taken under the lock
	 * stays a fixed history even while setValue prepends.
	 */
	class Link {
		final Link previous;
		final KeyValue kv;

		Link(KeyValue kv, Link previous) {
			this.previous = previous;
			this.kv = kv;
		}
	}

	private Link timeSeries;
	private HashMap latestValues;
	private HashMap earliestValues;
	private long totalValues;

	/**
	 * Both times are -1 until the first accepted value.
	 */
	private long earliestTime;
	private long latestTime;

	private String smallestKey;
	private String largestKey;

	public MemoryDataRepository() {
		totalValues = 0;
		timeSeries = null;
		latestValues = new HashMap();
		earliestValues = new HashMap();
		earliestTime = latestTime = -1;

		smallestKey = largestKey = null;
	}

	public long getTotalValuesCount() {
		synchronized (latestValues) {
			return totalValues;
		}
	}

	public KeyValue getLatestValue(String key) throws IOException {
		synchronized (latestValues) {
			KeyValue kv = (KeyValue) latestValues.get(key);
			if (kv == null || kv.isNullValue())
				return null;
			else
				return kv;
		}
	}

	public KeyValue getEarliestValue(String key) throws IOException {
		synchronized (latestValues) {
			KeyValue kv = (KeyValue) earliestValues.get(key);
			if (kv == null || kv.isNullValue())
				return null;
			else
				return kv;
		}
	}

	/**
	 * Returns the newest non-null value for key at or before time, or null.
	 */
	public KeyValue getValue(String key, long time) throws IOException {
		Link tsl = null;
		KeyValue found = null;

		KeyValue latest = null;
		
		synchronized (latestValues) {
			
			found = getEarliestValue(key);
			if (found == null || found.getTime() > time)
				return null;
	
			latest = (KeyValue) latestValues.get(key);
			
			// Example: the key was set at 100, 200 and 300 and time is 250; latest (300) is too
			// new, so the scan below skips 300 and returns the 200 entry.
			if( latest.getTime() > time ) 
				tsl = timeSeries;
			else {
				if( latest.isNullValue())
					return null;
				else
					return latest;
			}
		} 
		
		// start at the beginning of the timeSeries list so we are looking for
		// the newest first...

		while (tsl != null) {
			KeyValue e = tsl.kv;
			if (e.getTime() <= time && key.equals(e.getKey())) {
				found = e;
				break;
			}
			tsl = tsl.previous;
		}

		if (found != null && !found.isNullValue())
			return found;
		else
			return null;
	}

	public void getValues(String keys[], long time, KeyValue[] result)
			throws IOException {
		for (int i = 0; i < keys.length; i++) {
			result[i] = getValue(keys[i], time);
		}
	}

	/**
	 * Copies the key's values with times in [fromTime, toTime] into result from offset, oldest
	 * first, and returns how many were written; a negative toTime means no upper limit.
	 */
	public int getValues(String key, long fromTime, long toTime,
			KeyValue[] result, int offset) throws IOException {

		Link tsl = null;
		
		if (toTime < 0)
			toTime = Long.MAX_VALUE;

		if (fromTime > toTime || result == null
				|| (result.length - offset) <= 0)
			return 0;

		int x = offset;

		/* Establish our bounds... */

		KeyValue latest = null;
		KeyValue earliest = null;
		
		synchronized (latestValues) {		
			earliest = getEarliestValue(key);
			if (earliest == null || earliest.getTime() > toTime)
				return 0;
	
			latest = (KeyValue) latestValues.get(key);
			if (latest.getTime() < fromTime)
				return 0;

			tsl = timeSeries;
		}

		/*
		 * Special case where the first and last values are the only ones...
		 */
		if (earliest == latest
				&& (earliest.getTime() >= fromTime && latest.getTime() <= toTime)) {
			result[x++] = earliest;
			return 1;
		}
		
		while (tsl != null) {
			KeyValue kv = tsl.kv;
			// The list is newest first and setValue keeps times non-decreasing, so the first entry
			// older than fromTime ends the scan.
			if (kv.getTime() <= toTime) {
				if (kv.getTime() < fromTime)
					break;
				if (key.equals(kv.getKey()))  {
					result[x++] = kv;
					// Stops when result is full or the key's earliest value has been copied, since
					// nothing older can match.
					if( x >= result.length || kv == earliest )
						break;
				}
			}
			
			tsl = tsl.previous;
		}

		/* The times will be in reverse, so flip */

		int i = offset;
		// Reverses result[offset..x-1] in place; for offset 2 and x 5, slots 2 and 4 swap, slot 3
		// stays, and 3 is returned.
		int j = x - 1;
		while( j >= i ) {
			KeyValue kv = result[j];
			result[j] = result[i];
			result[i] = kv;
			
			j--;
			i++;
		}
		
		return x - offset;

	}

	/**
	 * Returns the stored value, or null when it was skipped.
	 */
	public KeyValue setValue(KeyValue kv) throws IOException {
		synchronized (latestValues) {
			// A time older than the latest stored one is raised to latestTime, which keeps the
			// list in time order.
			if (kv.getTime() < latestTime)
				kv = new KeyValue(kv.getKey(), latestTime, 
						kv.getValueReference());
	
			String key= kv.getKey();
			KeyValue old = (KeyValue) latestValues.get(key);
			if (old != null) {
				// A null value is dropped if the key is unknown or already cleared, so repeated
				// clears add nothing.
				if (old.isNullValue() && kv.isNullValue())
					return null;
			} else {
				if (kv.isNullValue())
					return null;
			}
	
			latestValues.put(key, kv);
			latestTime = kv.getTime();
	
			// Only a key's first accepted value becomes its earliest value and updates the
			// smallest and largest key bounds.
			if (earliestValues.get(key) == null) {
				if (largestKey == null
						|| key.compareTo(largestKey) > 0)
					largestKey = key;
				if (smallestKey == null
						|| key.compareTo(smallestKey) < 0)
					smallestKey = key;
	
				earliestValues.put(key, kv);
			}
	
			if (earliestTime < 0)
				earliestTime = latestTime;
	
			timeSeries = new Link(kv, timeSeries);
			totalValues++;
			return kv;
		}
	}

	/**
	 * Fills the given bounds object, or a new one when it is null, with one consistent snapshot.
	 */
	public KeyTimeBounds getBounds(KeyTimeBounds answer) throws IOException {
		if (answer == null)
			answer = new KeyTimeBounds();
		synchronized (latestValues) {

			answer.smallestKey = this.smallestKey;
			answer.largestKey = this.largestKey;
			answer.earliestTime = this.earliestTime;
			answer.latestTime = this.latestTime;
		}
		return answer;
	}

	/**
	 * Hands matching entries to the handler newest first; an empty prefix matches every key, a
	 * negative latestTime means no upper limit, and a false return from the handler stops the
	 * scan.
	 */
	public void searchKeys(String keySearchPrefix, long earliestTime,
			long latestTime, KeySearchHandler handler) throws IOException {
		if (latestTime < 0)
			latestTime = Long.MAX_VALUE;
		if (keySearchPrefix != null && keySearchPrefix.length() == 0)
			keySearchPrefix = null;

		Link tsl = null;
		synchronized (latestValues) {
			tsl = timeSeries;
		}

		while (tsl != null) {
			KeyValue kv = tsl.kv;
			if (kv.getTime() <= latestTime) {
				if (kv.getTime() < earliestTime)
					break;
				if (keySearchPrefix == null
						|| kv.getKey().startsWith(keySearchPrefix))
					if (!handler.keyFound(kv))
						break;
			}
			tsl = tsl.previous;
		}
	}
}
