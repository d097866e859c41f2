package org.mivitec.util;

import java.util.HashMap;

/**
 * Simple hash map that support mapping a particular a partial path string (such as a base URL or file path) 
 * to a configured value. 
 *
 */
public class PathMap {
  /** Paths being managed, in an order based on length */
  private String[] paths;
  /** Direct index to all the items */
  private HashMap index;
  /** Reverse index to get a path from an object */
  private HashMap reverseIndex = new HashMap();
  
  /** Create an empty map. */
  public PathMap() {
    index = new HashMap();
    paths = new String[0];
  }
  
  /** Sort the paths by length so the longest path goes last; 
   * highly inefficient but paths should be a limited set.
   */
  private void sortPaths() {
    // Bubble sort into ascending length, so get, which scans from the end, tests longer paths
    // first; equal lengths keep no set order.
    boolean sorted =  false;
    while (!sorted) {
      sorted = true;
      for (int i = 1; i < paths.length; i++) {
        if (paths[i-1].length() > paths[i].length()) {
          String t = paths[i-1];
          paths[i-1] = paths[i];
          paths[i] = t;
          sorted  = false;
        } 
      }
    }
  }
  
  /** Map the supplied path to a value, replacing any previous entry for the path. */
  public void put(String path, Object value) {
    if (path == null) throw new IllegalStateException("Empty path for filter");
    // Every operation locks on index, which guards paths and reverseIndex as well.
    synchronized(index) {
      // Ensure always remove any old value in the correct order...
      remove(path);
      String[] newPaths = new String[paths.length + 1];
      // Copies into slots 1 and up, leaving slot 0 for the new path before sorting.
      System.arraycopy(paths, 0, newPaths, 1, paths.length);
      newPaths[0] = path;
      paths = newPaths;
      sortPaths();
      index.put(path, value);
      // Keyed by value: if two paths share a value, the later put wins, and removing either path
      // drops the entry.
      reverseIndex.put(value, path);
    }
  }
  
  /** Remove any path entry for the supplied path. */
  public void remove(String path) {
    if (path == null) return;
    synchronized(index) {
      // Returning for an absent path ensures the array below only shrinks when one entry really
      // goes.
      if (!index.containsKey(path)) return;
      Object obj = index.remove(path);
      reverseIndex.remove(obj);
      // Bit longer - but we're already de-indexed...
      String[] newPaths = new String[paths.length-1];
      int pos = 0;
      for (int i = 0; i < paths.length; i++) {
        if (!paths[i].equals(path)) {
          newPaths[pos++] = paths[i];
        }
      }
      paths = newPaths;
    }
  }

  
  /*
   * Find the path that pairs with the provided value in this map,
   * using the reverse index.
   */
  public String pathOf(Object value) {
    synchronized (index) {
      return (String)reverseIndex.get(value);
    }
  }

  
  public Object get(String path) {
    synchronized(index) {
      if (paths.length == 0) return null;
      // Longest matches first please!
      for (int i = paths.length - 1; i >= 0; i--) {
        // This is a plain string prefix test: with "/a" and "/a/b" both present, "/a/b/c" maps to
        // the value of "/a/b", and "/abc" matches "/a".
        if (path.startsWith(paths[i])) {
          return index.get(paths[i]);
        }
      }
    }
    return null;
  }
}
