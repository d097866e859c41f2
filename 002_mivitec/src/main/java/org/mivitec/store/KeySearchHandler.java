package org.mivitec.store;

/**
 * Interface implemented by classes that wish to iterate over the results of a
 * search.  If it is desired to stop iterating in the middle of a results set,
 * the <code>keyFound</code> method must return false.  Otherwise, the iteration
 * will continue regardless of the return value.
 * 
 * 
 */
public interface KeySearchHandler {

	/**
	 * Called sequentially for each key found in the results of a search.
	 * 
	 * @param key
	 * @return boolean flag to continue iterating / not
	 */
	public boolean keyFound(KeyValue key);
	
}
