package com.obrorio.android.event;

/**
 * Produces the first status for a new listener (nothing to do with the message bus client of the
 * same name).
 */
final class MessageDownloader implements Runnable {
    private final FlowEvent event;

    MessageDownloader(FlowEvent event) {
        this.event = event;
    }

    @Override
    public void run() {
        event.updateIfNeeded();
    }
}
