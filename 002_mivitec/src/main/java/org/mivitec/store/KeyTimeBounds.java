package org.mivitec.store;

/**
 * Wrapper class to hold bounds information about a shard / collection of keys
 * 
 * 
 */
public final class KeyTimeBounds {
	
	public String smallestKey;
	
	public String largestKey;
	
	public long earliestTime;
	
	public long latestTime;
	
	public KeyTimeBounds(){
	    // A KeyValue cannot carry a time of -1, because its constructor rejects negative times.
	    this(null,null,-1,-1);
	}
	
	public KeyTimeBounds(String smallestKey, String largestKey, long earliestTime, long latestTime) {
		this.smallestKey = smallestKey;
		this.largestKey = largestKey;
		this.earliestTime = earliestTime;
		this.latestTime = latestTime;
	}

}
