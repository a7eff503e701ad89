/*
 * Captures the owner and a bind listener at construction, so the call can be queued as a Runnable;
 * each run passes that listener unchanged to owner.setBindListener.
 */
package com.obrorio.android.views;

import com.obrorio.android.core.ViewManager;

/** Replays a queued setBindListener call on its owner. */
final class DeferredBindListener implements Runnable {
    private final DeferredViewManager owner;
    private final ViewManager.BindListener listener;

    DeferredBindListener(DeferredViewManager owner, ViewManager.BindListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        owner.setBindListener(listener);
    }
}
