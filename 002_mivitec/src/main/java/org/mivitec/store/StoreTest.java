/*
 * Runs manual load and correctness checks against the store classes. main runs dataStoreTest ten
 * times. Each run connects to a storage server on this host through a NetworkStore wrapped in a
 * DataStoreCache. It then starts ten StoreTester threads that each store random blocks and read
 * them back, and prints write and read throughput every two seconds until liveThreadCount reaches
 * zero. Threads report bytes through updateStats, and shared counters change only under the
 * StoreTest class lock.
 */
package org.mivitec.store;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

import org.mivitec.client.NetworkStore;
import org.mivitec.util.MyIPAddress;

public class StoreTest {

	static class TestScan implements KeySearchHandler {

		public boolean keyFound(KeyValue value) {
			System.out.println("Found " + value);
			return true;
		}
	}

	/**
	 * Writes 100 values two minutes apart to both a memory repository and a file repository, then
	 * lists everything in each with an unbounded key scan.
	 */
	private static void simpleTest() throws Exception {
		long t = System.currentTimeMillis();

		MemoryDataRepository store = new MemoryDataRepository();

		FileDataRepository fl = new FileDataRepository(new File("Test.xdr"));

		for (int i = 0; i < 100; i++) {
			t += 1000 * 60 * 2;
			KeyValue kv = new KeyValue("Test" + i, t, (2 * 3 * 11 * i));
			store.setValue(kv);
			fl.setValue(kv);

			System.out.println(kv);
		}

		store.searchKeys(null, 0, -1, new TestScan());
		fl.searchKeys(null, 0, -1, new TestScan());

	}

	private static final String[] KP = { "tt", "rr", "kjdh", "dskjf", "k",
			"ppposs", "sdkj", "sdfjsf", "kjhfdkjfgj", "xxncbia", "d", "852",
			"4w78", "uwereurew" };

	/**
	 * Builds a path of levels segments, each a slash and a random entry of KP, for example "/tt/k"
	 * for two levels.
	 */
	private static String randomKey( Random r, int levels )
    {
        StringBuffer sb = new StringBuffer();
        for( int i = 0 ; i < levels ; i++ ) {
            sb.append("/" + KP[r.nextInt(KP.length)] );
        }
        return sb.toString();
    }
    
    /**
     * Times are advanced by 0 to 59 seconds after each write, so values arrive in non-decreasing
     * time order.
     */
    private static void speedTest(DataRepository store, Random r, int numKeys, int numValues, int numRounds) throws IOException {
        
        String[] keys = new String[numKeys];
        for( int i = 0 ; i < keys.length ; i++ ) {
            keys[i] = randomKey( r, 2 + r.nextInt(10));
        }
        
        long t = System.currentTimeMillis();
        for( int k = 0 ; k < numRounds ; k++ ) {
            long t1 = System.currentTimeMillis();
            for( int i = 0 ; i < numValues ; i++ ) {
                store.setValue(new KeyValue( keys[r.nextInt(keys.length)], 
                        t, 10 + r.nextInt(1000)));
                t += 1000 * r.nextInt(60);
            }
            long t2 = System.currentTimeMillis();
            // The t2 == t1 test avoids dividing by zero when a round takes under a millisecond.
            double opssecond = t2 == t1 ? 0.0 : (double)(numValues * 1000 / (t2 - t1));
            System.out.println(
                    "Updated " + numKeys + " keys " +
                    "with " + numValues + " values " +
                    "in " + (t2 - t1) + " ms = " + opssecond +
                    " ops " + store.getTotalValuesCount() + " values");
        }
    }
    

	/**
	 * Volatile so the monitoring loop in dataStoreTest sees each thread's final decrement without
	 * taking the lock.
	 */
	static volatile int liveThreadCount = 0;
	static long totalRead = 0;
	static long totalWritten = 0;

    private static void updateStats( long r, long w  ) {
        synchronized( StoreTest.class ) {
            totalRead += r;
            totalWritten += w;
        }
    }
    
	static class StoreTester implements Runnable {

		int id;
		Random random;
		DataStore store;

        /**
         * Registers itself as live and starts its own thread, so creating the object is all a
         * caller does.
         */
        StoreTester( DataStore store, int randomSeed, int id) 
        {
            this.id= id;
            this.store = store;
            this.random = new Random(randomSeed);
            synchronized( StoreTest.class ) {
                liveThreadCount++;
            }
            new Thread(this).start();
        }
        
        public void run() {
            int minb = 1024 * 64;  
    		int maxb = 0;
    		int numBlocks =100;
    		int maxRounds =10;
    		

            for( int round = 0 ; round < maxRounds ; round++ ) {
                
                /* Create some random blocks... */
        
                maxb = 0;
                byte buffers[][] = new byte[numBlocks][];
                for( int i = 0 ; i < buffers.length ; i++ ) {
                    // Each block is 64 KiB plus 0 to 255 random bytes; work is sized to the
                    // largest so every read-back fits.
                    buffers[i] = new byte[minb + random.nextInt(256)];
                    maxb = Math.max(buffers[i].length, maxb);
                    random.nextBytes(buffers[i]);
                }
        
                /* Store them, then read them again to check the store */
        
                byte work[] = new byte[maxb];
                long []refs = new long[maxb];
                
                try {
                    for( int i = 0 ; i < buffers.length ; i++ ) {
                        byte []t = buffers[i];
                        long ref = store.storeData(t, 0, t.length);
                        if( ref == 0 )
                            throw new IOException("Null data reference");
                        if( refs[i] == 0)
                            refs[i] = ref;
                        else if( refs[i] != ref)
                            throw new IOException("Reference error");
        
                        
                        int len = store.readData( ref, work, 0);
                        // The read-back must match the stored length and every byte; any failure
                        // prints the error and ends the process with status 1.
                        if( len != t.length)
                            throw new IOException("Short read of " + len);
                        for( int a = 0 ; a < len ; a++ ) {
                            if( work[a] != t[a])
                                throw new IOException("Data error");
                        }
                        
                        updateStats(t.length , t.length);
                        if( Math.random() < 0.001 )
                        	Thread.sleep(10);
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                    System.exit(1);
                }
        
            }

            synchronized( StoreTest.class ) {
                liveThreadCount--;
            }
        }

	}
	
	private static void dataStoreTest() throws Exception {
		
		for( int x =0 ; x < 10 ; x++ ) {
			System.out.println("Opening data store");
	        long t1 = System.currentTimeMillis();
			File store = new File("SimpleStore.emt");

	
			int port = StorageServer.DEFAULT_XANADU_PORT;
			InetAddress ia = MyIPAddress.getAddress();

			DataStore nds = 
					new NetworkStore(
							ia, port, 10000, 3);
			
			DataStore ds = new DataStoreCache(nds,256L * 1024 * 1024);
	
			long t2 = System.currentTimeMillis();
			System.out.println("Store opened in " + (t2 - t1));
	
	
			long lastr = 0;
			long lastw = 0;
			
			for( int i = 0 ; i < 10 ; i++ ) {
				// Even-numbered testers get seed 0 and odd ones 21604, so five threads share each
				// random sequence.
				new StoreTester(ds, 21604 * (i % 2), i);
			}
		
			while( liveThreadCount > 0 )  {
				long t3 = System.currentTimeMillis();
				Thread.sleep(2000);
				long t4 = System.currentTimeMillis();

				synchronized( StoreTest.class) {
					// Bytes since the last report become MB per second; for example, 20 MiB
					// written over 2000 ms prints 10.000.
					double ops = ((totalWritten - lastw) * 1000.0) / (1024.0 * 1024.0) / (t4 - t3);
					double rps = ((totalRead - lastr) * 1000.0) / (1024.0 * 1024.0) / (t4 - t3);
					lastr = totalRead;
					lastw = totalWritten;
					
					long mods = -1;
					System.out
							.println(
									"WRITE   " +
											String.format("%5.3f",ops) +
											" MB/sec    READ   " +
											String.format("%5.3f",rps) + 
											" MB/sec (modifications " + mods +
											")");
				}
			}
		
			ds.close();
			System.out.println("Store closed...");
		}
	}

	public static void main(String args[]) throws Exception {

		Random r = new Random(0x73647364);

		dataStoreTest();
	}
}
