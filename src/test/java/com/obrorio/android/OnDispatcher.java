package com.obrorio.android;

import android.os.Looper;

import com.obrorio.android.util.Dispatcher;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/** Runs test code on the SDK's dispatcher thread, as the SDK's own calls run, keeping the main looper going. */
public final class OnDispatcher {
    private OnDispatcher() {
    }

    public static synchronized void start() {
        try {
            Dispatcher.getInstance().start();
        } catch (RuntimeException alreadyStarted) {
        }
    }

    public static <T> T call(Callable<T> body) throws Exception {
        start();
        FutureTask<T> task = new FutureTask<T>(body);
        Dispatcher.getInstance().post(task);
        while (!task.isDone()) idle(5);
        return task.get();
    }

    public static void run(final Runnable body) throws Exception {
        call(() -> {
            body.run();
            return null;
        });
    }

    /** Waits (main looper running) until the condition holds; false after ms. */
    public static boolean await(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
        }
        return true;
    }

    private static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }
}
