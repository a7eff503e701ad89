/*
 * Only forwards to the event's updateIfNeeded, the same call the first-status and periodic tasks
 * make.
 */
package com.obrorio.android.event;

/**
 * Recalculates after invalidate().
 */
final class InvalidationTask implements Runnable {
    private final FlowEvent event;

    InvalidationTask(FlowEvent event) {
        this.event = event;
    }

    @Override
    public void run() {
        event.updateIfNeeded();
    }
}
