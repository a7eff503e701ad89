package ly.persona.sdk.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background work of the SDK. schedule() queues work on a small pool (a Job after its delay);
 * execute() starts it at once on its own thread. Jobs carry a tag, and cancel(tag) drops the
 * pending ones with that tag and, when asked, interrupts the running ones.
 */
public final class JobScheduler {

    private static final ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(2);
    private static final ExecutorService immediate = Executors.newCachedThreadPool();
    private static final Map<Job, Future<?>> tagged = new ConcurrentHashMap<>();

    private JobScheduler() {
    }

    public abstract static class Job implements Runnable {
        final String tag;
        final int delayMillis;
        final String name;

        /**
         * @param tag         what cancel() matches
         * @param delayMillis how long schedule() waits before running it
         * @param name        a label for the logs
         */
        public Job(String tag, int delayMillis, String name) {
            this.tag = tag;
            this.delayMillis = delayMillis;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Job{" + tag + (name == null || name.isEmpty() ? "" : " " + name) + "}";
        }
    }

    public static void schedule(Runnable runnable) {
        scheduled.execute(runnable);
    }

    public static void schedule(Job job) {
        track(scheduled.schedule(untrackAfter(job), Math.max(0, job.delayMillis), TimeUnit.MILLISECONDS), job);
    }

    public static void execute(Runnable runnable) {
        immediate.execute(runnable);
    }

    public static void execute(Job job) {
        track(immediate.submit(untrackAfter(job)), job);
    }

    /**
     * Cancels every pending or running job with this tag; running ones are interrupted only
     * when mayInterrupt is true.
     */
    public static void cancel(String tag, boolean mayInterrupt) {
        for (Iterator<Map.Entry<Job, Future<?>>> it = tagged.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Job, Future<?>> entry = it.next();
            if (entry.getKey().tag.equals(tag)) {
                entry.getValue().cancel(mayInterrupt);
                it.remove();
            }
        }
    }

    private static void track(Future<?> future, Job job) {
        if (job.tag == null) return;
        tagged.put(job, future);
        if (future.isDone()) tagged.remove(job);
    }

    private static Runnable untrackAfter(final Job job) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    tagged.remove(job);
                }
            }
        };
    }
}
