/*
 * Captures a ForwardingCallbacks owner and an id, so invokeCallback can be queued as a Runnable
 * and run later with the same id.
 */
package com.obrorio.android.views;

/** Replays a queued invokeCallback call on its owner. */
final class DeferredCallbackCall implements Runnable {
    private final DeferredViewManager.ForwardingCallbacks owner;
    private final String id;

    DeferredCallbackCall(DeferredViewManager.ForwardingCallbacks owner, String id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        owner.invokeCallback(id);
    }
}
