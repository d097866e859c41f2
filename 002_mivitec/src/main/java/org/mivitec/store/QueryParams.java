/*
 * Holds a query's attributes as string pairs and its resources as byte arrays, copied from the
 * given maps when the object is built. Name arrays keep the maps' key iteration order, and a null
 * map gives a count of zero and null lookups.
 */
package org.mivitec.store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Parameters for a query. */

public final class QueryParams {
	
	private String []attrNames;
	private HashMap attrMap;
	private String []resourceNames;
	private HashMap resourceMap;
	
	/** Create a parameter set by cloning the specified maps */
	
	public QueryParams( Map attributes, Map resources) {
		if( attributes == null) {
			attrMap = null;
			this.attrNames = new String[0];
		}
		else {
			this.attrNames = new String[attributes.size()];
			attrMap = new HashMap();
			Iterator i = attributes.keySet().iterator();
			for( int x=0 ; x < attrNames.length ; x++ ) {
				Object key = i.next();
				// Keys and values are turned into strings with String.valueOf, so a null value is
				// stored as "null"; keys with equal string forms are listed twice, and the later
				// value wins in the map.
				String k = String.valueOf(key);
				attrNames[x] = k;
				String v = String.valueOf(attributes.get(key));
				attrMap.put(k, v);
			}
		}
		
		if( resources == null) {
			resourceNames = new String[0];
			resourceMap = null;
		}
		else {
			resourceNames = new String[resources.size()];
			resourceMap = new HashMap();
			Iterator i = resources.keySet().iterator();
			for( int x=0 ; x < resourceNames.length ; x++ ) {
				Object key = i.next();
				String k = String.valueOf(key);
				resourceNames[x] = k;
				byte []value = null;
				Object v = resources.get(key);
				// A byte array is copied, so later changes to the caller's array do not reach this
				// object.
				if( v instanceof byte[]) {
					byte b[] = (byte[])v;
					value = new byte[b .length];
					System.arraycopy(b, 0, value, 0, b.length);
				}
				else if( v instanceof String ) {
					// Strings are encoded with the platform default charset.
					value = ((String)v).getBytes();
				}
				
				// Any other value type, or null, is stored as an empty array.
				if( value == null )
					value = new byte[0];
				
				resourceMap.put(k, value);
			}			
		}
	}

	public int getAttributeCount() {
		return attrNames.length;
	}

	public String getAttributeName(int index) {
		return attrNames[index];
	}
	
	public String getAttribute( String name ) {
		if( attrMap == null)
			return null;
		else
			return (String)attrMap.get(name);	
	}

	public int getResourceCount() {
		return resourceNames.length;
	}

	public String getResourceName(int index) {
		return resourceNames[index];
	}
	
	public byte [] getQueryResource( String name ) {
		if( resourceMap == null)
			return null;
		else
			return (byte[])resourceMap.get(name);
	}
}
