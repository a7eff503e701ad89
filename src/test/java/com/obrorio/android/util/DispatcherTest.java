/*
 * Checks Dispatcher ordering on its worker thread. A postFirst task runs before earlier posts,
 * plain posts run in order, and delayed tasks run after them by due time rather than post order.
 * One removeTask drops a task from both the immediate and the delayed queue. Tasks posted before
 * start wait until start, and checkThread passes only on the worker.
 */
package com.obrorio.android.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    @Test
    public void runsImmediateTasksFirstThenDelayedOnesByDueTimeAndDropsRemovedOnes() throws Exception {
        final Dispatcher d = new Dispatcher();
        // Synchronized because tasks add from the worker while the test thread reads.
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        final Runnable removed = () -> order.add("removed");
        // Posted first but due last (150 ms), so its latch marks the end of the expected run.
        d.postDelayed(() -> {
            order.add("late");
            done.countDown();
        }, 150);
        d.postDelayed(() -> order.add("soon"), 60);
        d.postDelayed(removed, 100);
        d.post(() -> order.add("a"));
        // The same Runnable is queued both delayed and immediately. The single removeTask below
        // must drop both.
        d.post(removed);
        d.post(() -> {
            order.add("b");
            try {
                // Called from inside a task, so it must pass.
                d.checkThread();
                order.add("on worker");
            } catch (RuntimeException e) {
                order.add("wrong thread");
            }
        });
        // Posted last yet expected first in the order.
        d.postFirst(() -> order.add("first"));
        d.removeTask(removed);
        d.start();
        assertTrue(done.await(3, TimeUnit.SECONDS));
        assertEquals("[first, a, b, on worker, soon, late]", order.toString());
        // posted while the worker waits with nothing queued: it still runs once due
        Thread.sleep(100);
        final CountDownLatch delayed = new CountDownLatch(1);
        // Must fire within 1 s even though the worker was idle when it was posted.
        d.postDelayed(delayed::countDown, 50);
        assertTrue(delayed.await(1, TimeUnit.SECONDS));
        try {
            // Called from the test thread, so it must throw.
            d.checkThread();
            fail("checkThread passed off the worker");
        } catch (RuntimeException expected) {
        }
        d.stop();
    }
}
