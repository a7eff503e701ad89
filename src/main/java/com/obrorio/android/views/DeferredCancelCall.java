/*
 * Captures a ForwardingCallbacks owner and an id, so cancel can be queued as a Runnable and run
 * later for that id.
 */
package com.obrorio.android.views;

/** Replays a queued cancel call on its owner. */
final class DeferredCancelCall implements Runnable {
    private final DeferredViewManager.ForwardingCallbacks owner;
    private final String id;

    DeferredCancelCall(DeferredViewManager.ForwardingCallbacks owner, String id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        owner.cancel(id);
    }
}
