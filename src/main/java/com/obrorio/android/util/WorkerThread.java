package com.obrorio.android.util;

/**
 * A daemon thread whose task cannot take the process down: exceptions are logged (SafeRunnable).
 */
public final class WorkerThread extends Thread {
    public WorkerThread(Runnable target) {
        super(new SafeRunnable(target));
        setDaemon(true);
    }
}
