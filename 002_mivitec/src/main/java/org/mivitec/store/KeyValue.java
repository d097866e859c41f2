package org.mivitec.store;

import java.util.Date;

/**
 * Simple key with time support and memory image DataStore pointer
 * 
 * 
 */
public final class KeyValue {
	
	/** The key used to look up values */
	private String key;
	
	/**
	 * The time that the key was generated, used for ordering of
	 * keys / efficient searching of ranges / comparisons
	 */
	private long time;
	
	/**
	 * Pointer to the value associated with this key.  Points to a 
	 * value within this memory image.  Has special reserved value of
	 * 0 to indicate a null value.
	 */
	private long valueReference;
	
	public KeyValue(String key, long srcTime) {
		this(key, srcTime, 0);
	}
	
	public KeyValue(String key, long srcTime, long valueReference)
	{
		// Zero is accepted. Only negative times are refused.
		if	( srcTime < 0 )	throw new IllegalStateException("Cannot have negative time value");
		this.key = key;
		time = srcTime;
		this.valueReference = valueReference;
	}
	
	/**
	 * Get the value of the key
	 * @return String value
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get the time of creation / alteration of the key
	 * @return long milliseconds
	 */
	public long getTime() {
		return time;
	}
	
	public boolean isNullValue() {
		// Reference 0 means null. That is also what the two-argument constructor and nullValue
		// store.
		return (valueReference == 0L);
	}

	/**
	 * Get the value reference of the key
	 * @return long reference into datastore
	 */
	public long getValueReference() {
		return valueReference;
	}
	
	/**
	 * Returns a String-read representation of the KeyValue
	 */
	public String toString()
	{
		return (key + " [" + new Date(time) + "] -> " + (Long.toHexString(valueReference).toUpperCase()));
	}
	
	public boolean equals(Object o) {
		if ( o == null ) return false;
		if ( o == this ) return true;
		try {
			KeyValue kv = (KeyValue)o;
			// Equality and hashCode use only the key. Time and value reference are ignored.
			return kv.getKey().equals(key);
		} catch ( ClassCastException cce )
		{
			// Any non-KeyValue is equal when its toString matches the key, e.g. a String with the
			// same text.
			return o.toString().equals(key);
		}
	}
	
	public int hashCode() {
		return key.hashCode();
	}
	
	public static KeyValue nullValue(String key, long time) {
		return new KeyValue(key, time, 0L);
	}
}
