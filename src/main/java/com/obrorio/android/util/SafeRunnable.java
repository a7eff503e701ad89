package com.obrorio.android.util;

import com.obrorio.android.logging.Logger;

/**
 * Helper kind of Runnable which wraps another Runnable preventing any exception from
 * being delivered to the caller and just logging it instead. It is useful for threads
 * to prevent the whole process from dying.
 */
final class SafeRunnable implements Runnable {
    private Runnable target;

    /**
     * Construct the object with target runnable
     */
    SafeRunnable(Runnable target) {
        this.target = target;
    }

    /**
     * Catching Throwable rather than Exception means Errors are logged too, and run() always
     * returns normally. A null target does nothing.
     */
    public final void run() {
        try {
            if (target != null)
                target.run();

        } catch (Throwable t) {
            Logger log = Logger.root().child(target);
            log.error("exception in SafeThread, exit gracefully");
            log.logException(t);
        }
    }
}
