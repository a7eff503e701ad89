/*
 * Captures an owner and a listener at construction, so the removal can be queued as a Runnable;
 * each run passes that same listener to owner.removeListener.
 */
package com.obrorio.android.views;

import com.obrorio.android.core.ViewManager;

/** Replays a queued removeListener call on its owner. */
final class DeferredRemoveAdListener implements Runnable {
    private final DeferredViewManager owner;
    private final ViewManager.Listener listener;

    DeferredRemoveAdListener(DeferredViewManager owner, ViewManager.Listener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        owner.removeListener(listener);
    }
}
