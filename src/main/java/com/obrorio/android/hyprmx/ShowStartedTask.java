package com.obrorio.android.hyprmx;

/**
 * Runs on the Dispatcher thread once HyprMXActivity was started: a prepared presentation plays
 * one offer, so none is available until the next init prepares another.
 */
final class ShowStartedTask implements Runnable {
    private final l wrapper;
    private final HyprMXManager manager;

    ShowStartedTask(l wrapper, HyprMXManager manager) {
        this.wrapper = wrapper;
        this.manager = manager;
    }

    @Override
    public void run() {
        wrapper.offersAvailable = false;
        manager.setAvailable(false);
    }
}
