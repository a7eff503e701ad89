package com.obrorio.android.util;

import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Dispatcher executes Runnable tasks sequentially on a separate thread,
 * either immediately or after a delay. It is similar to Handler.
 * <p>See inner class Task for the unit of scheduled work.
 */
public final class Dispatcher {

    /**
     * tasks holds immediate work in FIFO order; delayedTasks stays sorted by ascending trigger
     * time. Both lists are guarded by this object's monitor.
     */
    protected LinkedList tasks = new LinkedList();
    private ArrayList delayedTasks = new ArrayList();
    volatile long lastTaskStart;
    protected Task currentTask;
    protected boolean stopped = false;

    private static Dispatcher instance;
    private Thread worker = null;

    Logger log = Logger.root().child(this);

    /**
     * Get Dispatcher instance
     * @return Instance of the Dispatcher
     */
    public static synchronized Dispatcher getInstance() {
        if (instance == null)
            instance = new Dispatcher();

        return instance;
    }

    /**
     * Report time elapsed since the start of the last executed task.
     */
    private void logProfile(String msg) {
        long now = (new Date()).getTime();
        log.debug("profile: " + (now - lastTaskStart) + " msecs at " + msg);
    }

    /**
     * Remove scheduled task if it is scheduled for execution
     * @param r Runnable instance which the caller tries to remove
     *  from the queue. Only removed by instance,
     *  so use any specific object instead using anonymous instances.
     */
    public synchronized final void removeTask(Runnable r) {
        if (stopped)
            return;

        // Every queued entry for r is removed, from both lists.
        for (Iterator i = tasks.iterator(); i.hasNext(); ) {
            if (((Task) i.next()).runnable == r)
                i.remove();
        }

        for (Iterator i = delayedTasks.iterator(); i.hasNext(); ) {
            if (((Task) i.next()).runnable == r)
                i.remove();
        }
    }

    /**
     * Schedule a task object for execution after given number of milliseconds pass.
     * @param r Runnable specifying the task to be executed.
     * @param msecs long time delay in msecs. Zero or less means execute as soon as possible.
     */
    public synchronized final void postDelayed(Runnable r, long msecs) {
        if (stopped)
            return;

        if (msecs <= 0) {
            post(r);
            return;
        }

        Task t = new Task(r, msecs);
        boolean inserted = false;

        // insert task as close to the head as possible but try not to
        // violate the invariant: every value in collection i+1 has
        // an equal or larger value than x[i] value.
        for (int i = 0; i < delayedTasks.size(); i++) {
            // Strict less-than keeps tasks with equal trigger times in posting order, e.g. a new
            // task due at 200 goes after existing ones due at 200.
            if (t.getTriggerTime() < ((Task) delayedTasks.get(i)).getTriggerTime()) {
                delayedTasks.add(i, t);
                inserted = true;
                break;
            }
        }

        if (!inserted)
            delayedTasks.add(t); // worst possible case

        // The worker may be waiting untimed or for a later task; it recomputes its wait.
        notify();
    }

    /**
     * Checks whether we are on the expected thread.
     */
    public final void checkThread() {
        // Passes when no worker is running or when called from the worker itself.
        if (worker != null && worker.isAlive() && worker != Thread.currentThread())
            throw new RuntimeException("Invalid thread");
    }

    /**
     * Schedule a task object for immediate execution.
     * @param r Runnable specifying the task to be executed.
     */
    public synchronized final void post(Runnable r) {
        if (stopped)
            return;

        tasks.add(new Task(r, 0));
        notify();
    }

    /**
     * Resume Dispatcher allowing to add new tasks.
     */
    public final synchronized void resume() {
        stopped = false;
    }

    /**
     * Schedule a task object for immediate execution adding it first,
     * hence executing before anything else already scheduled.
     * @param r Runnable specifying the task to be executed.
     */
    public synchronized final void postFirst(Runnable r) {
        if (stopped)
            return;

        // Repeated postFirst calls run in reverse order: the last one posted runs first.
        tasks.addFirst(new Task(r, 0));
        notify();
    }

    /**
     * Start thread's 'pump' queueing tasks for execution.
     */
    public final synchronized void start() {

        log.info("Obrorio thread - start");

        if (worker != null)
            throw new RuntimeException("already started");

        resume();

        worker = new WorkerThread(new TaskLoop(this));
        worker.start();
    }

    /**
     * Stop thread's pump causing it to finish.
     */
    public final void stop() {

        if (stopped)
            return;

        log.info("stop");

        // stopped is set under the lock and notify() wakes nextTask(), which returns null once no
        // immediate task remains. Immediate tasks already queued are kept.
        synchronized (this) {
            stopped = true;
            delayedTasks.clear();
            notify();
        }

        // Never started, or stopped and resumed without a start: no worker to wait for.
        if (worker == null)
            return;

        // The join happens outside the monitor because the worker needs that lock in nextTask().
        // Holding it here would stall the worker until the two-second timeout.
        try {
            // The worker removes tasks while draining, so the list is read under the lock.
            synchronized (this) {
	    	log.debug("Pending tasks: " + tasks.size());
	        for (Iterator i = tasks.iterator(); i.hasNext(); ) {
	        	Task t = (Task) i.next();
	            log.logValue("task", t.describe());
	        }
            }

	        log.debug("Stack trace of tpthread");
	        StackTraceElement[] st = worker.getStackTrace();
	        for (StackTraceElement e : st) {
	        	log.debug(e.toString());
	        }
            // se ag porni in afara de lock-ul obiect-ului
            worker.join(2* 1000);
        } catch (InterruptedException e) {
            log.logException(e);
        }

        // Clearing worker lets start() be called again after a stop.
        worker = null;
    }

    /**
     * Get next task to execute from the queue, this blocks until such task is available or
     * stop() is called. This method is invoked from internal dispatcher thread only.
     * @return next task object to execute or null if Dispatcher is stopped
     */
    protected final synchronized Task nextTask() throws InterruptedException {
        Task t = null;

        // Priority on each pass: immediate tasks first, then null if stopped, then the earliest
        // delayed task once it is due.
        for(;;) {
            long delay = -1;
            if (tasks.size() > 0) {
                t = (Task) tasks.removeFirst();
                break;
            } else if (stopped) {
                break;
            } else if (delayedTasks.size() > 0) {
                t = (Task) delayedTasks.get(0);

                // E.g. trigger 10500 and now 10200 give a 300 ms timed wait; post() notifies to
                // cut it short.
                delay = t.getTriggerTime() - (new Date()).getTime();
                if (delay <= 0) {
                    delayedTasks.remove(0);
                    break;
                }
                t = null;
            }

            if (t != null) {
                break;
            } if (delay > 0) {
                wait(delay);
            } else {
                // With nothing queued the wait is untimed and ends only on notify() from post,
                // postFirst, postDelayed or stop.
                wait();
            }
        }

        return t;
    }

    /**
     * Internal class representing task as a unit of work to be scheduled for execution.
     */
    public final class Task implements Runnable {

        private final StackTraceElement creator;
        private final long delayMs;
        private final long scheduledAt;
        private final Runnable runnable;
        private Dispatcher owner = Dispatcher.this;

        Task(Runnable r, long delayMs) {
            this.runnable = r;
            this.delayMs = delayMs;
            this.scheduledAt = new Date().getTime();
            Exception e = new Exception("trace");
            // Frame 0 is this constructor, frame 1 the posting method and frame 2 its caller. When
            // postDelayed forwards to post, the recorded frame is postDelayed itself.
            creator = e.getStackTrace()[2];
        }

        public String describe()
        {
            long now = (new Date()).getTime();
            return "task " + this + " " + (now - scheduledAt) + "ms ago, delay " + delayMs + ", by " + creator;
        }

        final long getTriggerTime() {
            // Wall-clock milliseconds, e.g. scheduledAt 1000 and delay 250 give 1250.
            return this.scheduledAt + this.delayMs;
        }

        public final void run() {
            owner.log.info("run " + describe());
            if (runnable != null) {
                runnable.run();
            } else {
                owner.log.info("runnable is null?!");
            }
        };
    }
}
