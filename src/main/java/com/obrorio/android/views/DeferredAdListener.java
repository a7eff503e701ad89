/*
 * Captures an owner and a listener at construction, so the call can be queued as a Runnable; each
 * run passes that same listener to owner.addListener.
 */
package com.obrorio.android.views;

import com.obrorio.android.core.ViewManager;

/** Replays a queued addListener call on its owner. */
final class DeferredAdListener implements Runnable {
    private final DeferredViewManager owner;
    private final ViewManager.Listener listener;

    DeferredAdListener(DeferredViewManager owner, ViewManager.Listener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        owner.addListener(listener);
    }
}
