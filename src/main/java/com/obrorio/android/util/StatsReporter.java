/*
 * Loops forever on its own thread; an interrupt during the sleep ends run quietly, with nothing
 * logged for that last wait.
 */
package com.obrorio.android.util;

/**
 * Logs the profiler totals every five minutes.
 */
final class StatsReporter implements Runnable {
    private final Profiler profiler;

    StatsReporter(Profiler profiler) {
        this.profiler = profiler;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Five minutes is 300000 ms, and nothing is logged before the first full wait.
                Thread.sleep(5 * 60 * 1000L);
                Profiler.dumpStats(null, profiler.log);
            }
        } catch (InterruptedException ignored) {
        }
    }
}
