package com.obrorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorio.android.util.Dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ObrorioServer;

/** What the offer tests share: the stand-in server, the SDK's thread, waiting, Unity's output. */
public final class OfferHosting {
    private static final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private static PrintStream original;

    private OfferHosting() {
    }

    /** Starts the stand-in server and the SDK's dispatcher thread (once); the server's address. */
    public static String start() throws Exception {
        String server = ObrorioServer.start();
        try {
            Dispatcher.getInstance().start();
        } catch (RuntimeException alreadyStarted) {
            // an earlier test started it
        }
        return server;
    }

    /** Runs the call on the dispatcher thread and returns its result. */
    public static <T> T onDispatcher(final Callable<T> call) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch latch = new CountDownLatch(1);
        Dispatcher.getInstance().post(new Runnable() {
            public void run() {
                try {
                    result[0] = call.call();
                } catch (Throwable e) {
                    result[1] = e;
                }
                latch.countDown();
            }
        });
        if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError("dispatcher stuck");
        if (result[1] != null) throw new AssertionError(result[1]);
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** Runs the main looper until the condition (checked on the dispatcher thread) holds, 10 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onDispatcher(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How often the server was asked for the path (with its query). */
    public static int asked(String path) {
        int n = 0;
        for (String seen : ObrorioServer.received()) {
            if (seen.equals(path)) n++;
        }
        return n;
    }

    /** Unity messages printed since the last call, one "object method message" a line. */
    public static synchronized String unityMessages() {
        if (original == null) {
            original = System.out;
            System.setOut(new PrintStream(unity, true) {
                @Override
                public void println(String line) {
                    super.println(line);
                    original.println(line);
                }
            });
        }
        String out = unity.toString().replace("UnitySendMessage ", "");
        unity.reset();
        return out;
    }
}
