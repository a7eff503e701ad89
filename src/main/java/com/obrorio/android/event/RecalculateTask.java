package com.obrorio.android.event;

/**
 * The periodic refresh: recalculates once the current flow's ttl has run out.
 */
final class RecalculateTask implements Runnable {
    private final FlowEvent event;

    RecalculateTask(FlowEvent event) {
        this.event = event;
    }

    @Override
    public void run() {
        event.updateIfNeeded();
    }
}
