package org.mivitec.client;

/**
 * Estimates CPU load from how late a low-priority thread wakes from one-second sleeps. cpuOveruse
 * reads the current and averaged lateness written by the meter's thread, and getOveruseDelay turns
 * that into a back-off that doubles while overuse lasts.
 */
public class CPUUsageMeter implements Runnable {
    
    private static final long TICK_RATE = 1000L;
    private static final double AVERAGE_DECAY = 0.1D;
    private static final long MIN_OVERUSE_DELAY = 100L;
    
    private volatile long timeValue, currentDrift, averageDrift, suggestedDelay;
    
    public CPUUsageMeter() {
        // The constructor starts its own thread, so each instance measures on its own.
        Thread runner = new Thread(this);
        try { runner.setPriority(Thread.MIN_PRIORITY); } catch (Exception ex) {}
        timeValue = System.currentTimeMillis();
        currentDrift = 0L;
        averageDrift = 0L;
        suggestedDelay = MIN_OVERUSE_DELAY;
        runner.start();
    }
    
    public void run() {
        while (true) {
            // lowest observed drift, reset every 60 ticks
            long low = 1000L;
            for (int tick = 0; tick < 60; ++tick) {
                try { Thread.sleep(TICK_RATE); } catch (Exception ex) {}
                final long currentTV = System.currentTimeMillis();
                // Lateness of this wake-up beyond the intended second, measured from the previous
                // tick's timestamp.
                final long diff = (currentTV - timeValue) - TICK_RATE;
                low = Math.min(diff, low);
                // Drift is taken relative to the lowest lateness seen in the current 60-tick
                // window. With diff 12 and low 3 it is 9, and the average becomes 0.9 times the
                // old value plus 0.9, truncated to a long, so from 0 it stays 0.
                currentDrift = Math.max(0L, diff - low);
                averageDrift = (long)(((double)averageDrift)*(1-AVERAGE_DECAY) + AVERAGE_DECAY*currentDrift);
                timeValue = currentTV;
            }
        }
    }
    
    public boolean cpuOveruse() {
        return averageDrift > 15 || currentDrift > 2;
    }
    
    public long getOveruseDelay() {
        if (cpuOveruse()) {
            // Successive calls during overuse return 200, 400, 800, 1600, 3200 and then 4000, and
            // the delay drops back to 100 once overuse ends.
            suggestedDelay = Math.min(2L*suggestedDelay, 4000L);
        }
        else suggestedDelay = MIN_OVERUSE_DELAY;
        
        return suggestedDelay;
    }
}
