package com.obrorio.android.event;

/**
 * Produces the first status for a new listener.
 */
final class FirstStatusTask implements Runnable {
    private final FlowEvent event;

    FirstStatusTask(FlowEvent event) {
        this.event = event;
    }

    @Override
    public void run() {
        event.updateIfNeeded();
    }
}
