/*
 * Isolates the threads a container starts and captures their console output in a bounded rolling
 * buffer. At construction it records every thread already alive in the JVM as unmanaged.
 * Deactivation later enumerates all JVM threads from the root group and interrupts and stops any
 * thread that is neither in that record nor in another Mivitec group. The owning container is held
 * only weakly, and lookups from any thread walk up its group chain to find the nearest Mivitec
 * group.
 */
package org.mivitec.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;

public final class MivitecThreadGroup extends ThreadGroup {

   public static final int DEFAULT_STREAM_SIZE = 128 * 1024;

   private long startTime;
   private int streamSize;
   private Object lock;
   private WeakReference owner;

   private WeakReference[] unmanagedThreads;
   private RollingStream out;

   private PrintStream pout;

   /**
    * Uses a console buffer of 128 KiB.
    */
   MivitecThreadGroup(ThreadGroup parent, Container owner) {
      this(parent, owner, DEFAULT_STREAM_SIZE);
   }

   MivitecThreadGroup(ThreadGroup parent, Container owner, int streamSize) {
      super(parent, "MivitecThreadGroup");

      // Caps the priority of every thread later created in this group; a refusal from the access
      // check is ignored.
      try {
         this.setMaxPriority(Thread.MIN_PRIORITY);
      } catch (Exception e) {

      }
      this.owner = new WeakReference(owner);
      this.streamSize = streamSize;
      this.lock = new Object();
      this.out = new RollingStream(streamSize);
      this.pout = new PrintStream(out);

      this.grabListOfUnmangedThreads();
   }

   /**
    * Replaces the unmanaged list with weak references to the threads alive right now, so those
    * threads are never stopped by deactivation.
    */
   void grabListOfUnmangedThreads() {
      synchronized (lock) {
         Thread[] threadList = this.getThreadList();
         this.unmanagedThreads = new WeakReference[threadList.length];

         for (int i = 0; i < unmanagedThreads.length; i++) {
            unmanagedThreads[i] = new WeakReference(threadList[i]);
         }
      }
   }

   /**
    * Does nothing if t is already listed. Otherwise it reuses the last slot seen whose thread was
    * collected or has terminated, or grows the array by exactly one slot when none is free.
    */
   void addToUnmanagedThreadList(Thread t) {
      synchronized (lock) {
         int emptySlot = -1;
         for (int i = 0; i < unmanagedThreads.length; i++) {
            Thread x = (Thread) unmanagedThreads[i].get();
            if (x == null || x.getState() == Thread.State.TERMINATED) {
               emptySlot = i;
            }
            if (x == t) {
               return;
            }
         }
         if (emptySlot < 0) {
            WeakReference[] newUnmanagedThreads = new WeakReference[unmanagedThreads.length + 1];
            System.arraycopy(unmanagedThreads, 0, newUnmanagedThreads, 0, unmanagedThreads.length);
            emptySlot = unmanagedThreads.length;
            unmanagedThreads = newUnmanagedThreads;
         }
         unmanagedThreads[emptySlot] = new WeakReference(t);
      }
   }

   /**
    * Answers true when t is in the unmanaged snapshot.
    */
   private boolean existedBeforeCreation(Thread t) {
      /*
       * Without a security manager every thread is treated as pre-existing.
       */
      try {
         if (System.getSecurityManager() == null) return true;
      } catch (Exception e) {

      }

      for (int i = 0; i < unmanagedThreads.length; i++) {
         Thread x = (Thread) unmanagedThreads[i].get();
         if (x != null && x == t) {
            return true;
         }
      }

      return false;
   }

   /**
    * Climbs from the caller's group to the root, stopping early if access is denied, then
    * enumerates all threads beneath it. enumerate silently drops threads that do not fit, so the
    * array is doubled until the count comes back smaller than its length; for example, 5 live
    * threads fill 4 slots, then fit in 8.
    */
   private Thread[] getThreadList() {
      ThreadGroup parent = Thread.currentThread().getThreadGroup();

      try {
         while (parent.getParent() != null) {
            parent = parent.getParent();
         }
      } catch (SecurityException e) {

      }

      Thread[] active = new Thread[4];

      while (true) {
         int c = parent.enumerate(active, true);

         if (c < active.length) {
            Thread[] tmp = new Thread[c];
            System.arraycopy(active, 0, tmp, 0, c);
            return tmp;
         }
         active = new Thread[active.length * 2];
      }
   }

   /**
    * Stops stray threads before stamping a new start time; the new PrintStream writes into the
    * same rolling buffer, so earlier output is kept.
    */
   void reset() {
      this.deactivate();
      this.startTime = System.currentTimeMillis();
      this.pout = new PrintStream(out);
   }

   void clearConsoleOutput() {
      out.clear();
   }

   Container getContainer() {
      return (Container) owner.get();
   }

   public long getStartTime() {
      return startTime;
   }

   /**
    * Makes up to maxLoops passes, each stopping every live, non-current thread that is
    * unmanaged-eligible and was started after this group existed. It returns true as soon as a
    * pass finds none. Between passes it waits on the lock, releasing it meanwhile, halving the
    * wait each time and skipping waits of 10 ms or less. With 64 and 5 that means waits of 64, 32
    * and 16 ms only.
    */
   private boolean ensureDeactivated(long minWait, int maxLoops) {
      synchronized (lock) {
         for (int i = 0; i < maxLoops; i++) {
            boolean ok = true;
            Thread[] all = getThreadList();
            for (int j = 0; j < all.length; j++) {
               if (all[j].getState() == Thread.State.TERMINATED) continue;
               if (all[j] == Thread.currentThread()) continue;
               MivitecThreadGroup parent = MivitecThreadGroup.getMivitecThreadGroupParent(all[j]);

               if (parent == null || parent == this) { // Outside any group, or in this one
                  if (!existedBeforeCreation(all[j])) {
                     ok = false;
                     try {
                        all[j].interrupt();
                     } catch (Throwable e) {

                     }
                     try {
                        all[j].stop();
                     } catch (Throwable e) {

                     }
                  }
               }
            }

            if (ok) return true;

            try {
               if (minWait > 10) {
                  lock.wait(minWait);
               }
            } catch (Exception e) {

            }

            minWait /= 2;
         }

         return false;
      }
   }

   /**
    * True when no enumerated thread has this group as its nearest Mivitec ancestor.
    */
   public boolean deactivated() {
      synchronized (lock) {
         Thread[] all = getThreadList();
         for (int j = 0; j < all.length; j++) {
            if (MivitecThreadGroup.getMivitecThreadGroupParent(all[j]) == this) return false;
         }
         return true;
      }
   }

   void deactivate() {
      synchronized (lock) {
         // The result is ignored, so threads may still be running after this returns.
         this.ensureDeactivated(64, 5);
      }
   }

   /**
    * Flushes the print stream first so buffered text reaches the rolling buffer. The bytes are
    * decoded with the platform default charset, and the count actually read is used in case it
    * shrank between the two calls.
    */
   String getConsoleOutput() {
      pout.flush();
      byte[] content = new byte[out.contentLength()];

      int r = out.readContents(0, content);

      return new String(content, 0, r);
   }

   PrintStream getOutputStream() {
      return pout;
   }

   public static MivitecThreadGroup getMivitecThreadGroupParent() {
      return getMivitecThreadGroupParent(Thread.currentThread());
   }

   /**
    * Returns the nearest enclosing Mivitec group, or null when there is none or group access
    * throws.
    */
   public static MivitecThreadGroup getMivitecThreadGroupParent(Thread thread) {
      try {
         ThreadGroup tg = thread.getThreadGroup();
         while (tg != null) {
            if (tg instanceof MivitecThreadGroup) return (MivitecThreadGroup) tg;
            tg = tg.getParent();
         }
         return null;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Keeps only recent output. The limit is the initial capacity, at least 512 bytes, and after
    * any write that brings the count to the limit or beyond, the newest half-limit bytes are moved
    * to the front. For example, a limit of 131072 keeps the last 65536 bytes.
    */
   public static class RollingStream extends ByteArrayOutputStream {

      private int limit;

      public RollingStream(int size) {
         super(Math.max(size, 512));
         this.limit = buf.length;
      }

      private void truncateData() {
         if (count < limit) return;
         int savedSize = limit / 2;
         System.arraycopy(buf, count - savedSize, buf, 0, savedSize);
         count = savedSize;
      }

      public synchronized void clear() {
         count = 0;
      }

      public synchronized int contentLength() {
         return count;
      }

      /**
       * Copies at most as many bytes as the caller's array holds, starting at offset; it returns 0
       * when offset is at or past the end.
       */
      public synchronized int readContents(int offset, byte[] buf) {
         int writeSize = Math.min(count - offset, buf.length);
         if (writeSize <= 0) return 0;
         System.arraycopy(this.buf, offset, buf, 0, writeSize);
         return writeSize;
      }

      /**
       * Writes in 10240-byte pages, flushing after each one, while holding the stream's lock.
       */
      public synchronized void writeTo(OutputStream out) throws IOException {
         int pageSize = 10240;
         int pos = 0;
         while (pos < count) {
            int writeSize = Math.min(count - pos, pageSize);
            out.write(buf, pos, writeSize);
            out.flush();
            pos += writeSize;
         }
      }

      public synchronized void write(int c) {
         super.write(c);
         truncateData();
      }

      public synchronized void write(byte b[], int off, int len) {
         super.write(b, off, len);
         truncateData();
      }

   }

   /**
    * The container may print as null once its weak reference has been cleared.
    */
   public String toString() {
      return "MivitecThreadGroup[" + this.getContainer() + "]";
   }
}
