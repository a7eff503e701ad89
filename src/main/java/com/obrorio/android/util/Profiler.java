package com.obrorio.android.util;

import com.obrorio.android.logging.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Profiler measures the number of executions and the total execution time
 * of a code section, and works even for recursive methods.
 * 
 * <p>Stats are aggregated per owner class and tag. Each executing thread
 * keeps its own recursion state.
 */

public final class Profiler {

    /**
     * Totals are keyed by "ownerClass:tag", e.g. "com.example.Foo:load". An entry is created only
     * in exit() and counted at once, so totalExecutions is at least 1 and the ratio in dumpStats
     * never divides by zero.
     */
    public static final class Stats {
        int recursionCalls;  // depth of recursion observed during last method execution
        long totalMsecs;   // total execution time in msecs
        int totalExecutions; // total executions over this process life

        Stats() {
        }

        /**
         * Copies the two totals only; recursionCalls in the copy stays 0.
         */
        Stats(Stats s) {
            this.totalMsecs = s.totalMsecs;
            this.totalExecutions = s.totalExecutions;
        }
    }

    Logger log = Logger.root().child(this);

    private static ThreadLocal threadInside = new ThreadLocal(); // true if inside the function, per thread
    private static ThreadLocal threadDepth = new ThreadLocal(); // depth of the call per thread
    private static Thread workerThread = null; // background thread, started on first profiler instantiation

    private Class ownerClass;    // class which started profiler
    private String tag;
    private long startTime;      // timestamp of the function entry point

    static HashMap statsByKey = new HashMap(); // holds aggregated stats key->Stats

    public Profiler(Class ownerClass, String tag) {
        this.ownerClass = ownerClass;
        this.tag = tag;

        // The lock on statsByKey makes the null check and the start one step, so only one reporter
        // thread is created however many profilers are built concurrently.
        synchronized (statsByKey) {
            if (workerThread == null) {
                workerThread = new WorkerThread(new StatsReporter(this));
                workerThread.start();
            }
        }
    }

    public static void dumpStats(Map empty, Logger l) {
        Stats s;

        for (Iterator i = statsByKey.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            s = (Stats) e.getValue();

            l.debug(e.getKey() + ": total_executions=" + s.totalExecutions + ", total_msecs=" + s.totalMsecs + ", recursion_calls=" + s.recursionCalls + ", ratio=" + (double) s.totalMsecs / s.totalExecutions);
        }
    }

    /**
     * The snapshot is taken under the same lock exit() uses, so callers read consistent totals
     * without holding the lock afterwards.
     */
    private static Map copyStats() {
        HashMap cpy = new HashMap();

        synchronized (statsByKey) {
            for (Iterator i = statsByKey.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                cpy.put(e.getKey(), new Stats((Stats) e.getValue()));
            }
        }
        return cpy;
    }

    /**
     * Call this upon entering the function.
     */
    public final void enter() {
        // The flag is null the first time a thread enters. Only the outermost enter() records the
        // start time and resets the depth.
        if (threadInside.get() == null || !(Boolean) threadInside.get()) {
            startTime = (new Date()).getTime();
            threadInside.set(true);
            threadDepth.set(0);
        } else {
            // supports recursion
            Integer i = ((Integer) threadDepth.get()) + 1;
            // A nested enter() only deepens the count, e.g. three nested calls leave depth 2.
            threadDepth.set(i);
        }
    }

    /**
     * Call this upon exiting the function.
     */
    public final void exit() {
        Stats st;
        String key;

        if (startTime == 0) {
            // enter() was never called on this profiler
            return;
        }

        // From here on startTime holds the elapsed milliseconds rather than a timestamp.
        startTime = (new Date()).getTime() - startTime;
        // Clearing the flag makes the next enter() on this thread start a fresh measurement.
        threadInside.set(false);

        synchronized (statsByKey) {
            key = ownerClass.getName() + ":" + tag;
            st = (Stats) statsByKey.get(key);

            if (st == null) {
                st = new Stats();
                statsByKey.put(key, st);
            }

            st.totalExecutions++;
            st.totalMsecs += startTime;
            st.recursionCalls = ((Integer) threadDepth.get()).intValue();
        }
    }
}
