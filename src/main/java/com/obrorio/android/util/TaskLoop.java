package com.obrorio.android.util;

import java.util.Date;

final class TaskLoop implements Runnable {

    private Dispatcher scheduler;

    TaskLoop(Dispatcher scheduler) {
        this.scheduler = scheduler;
    }

    public final void run() {
        // After stop() the loop keeps going while immediate tasks remain queued.
        while (!scheduler.stopped || scheduler.tasks.size() > 0) {
            try {
                synchronized (scheduler) {
                    // nextTask() is already synchronized; the outer lock also covers the
                    // currentTask assignment.
                    scheduler.currentTask = scheduler.nextTask();
                }

                // run the task then drop it so it could be gc'ed
                scheduler.lastTaskStart = (new Date()).getTime();
                if (scheduler.currentTask != null) {
                    scheduler.currentTask.run();

                    synchronized (scheduler) {
                        scheduler.currentTask = null;
                    }

                    // give other threads a chance to run after each task.
                    if (scheduler.stopped && scheduler.tasks.size() == 0) {
                        // Once stopped, the loop ends after the last queued immediate task.
                        scheduler.log.debug("exiting safe thread");
                        return;
                    } else {
                        Thread.yield();
                    }
                }
            } catch (InterruptedException e) {
                scheduler.log.logException(e);
                // An interrupt while waiting ends the worker thread.
                break;
            }
        }
    }
}
