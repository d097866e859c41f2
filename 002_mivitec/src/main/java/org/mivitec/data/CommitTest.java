/*
 * A Runnable whose run method does nothing when invoked.
 */
package org.mivitec.data;

public class CommitTest implements Runnable {

  @Override
  public void run() {
  }

}
