/*
 * Captures two strings and a flag, so trackPair can be queued as a Runnable; run hands them back
 * in the same order: first, second, flag.
 */
package com.obrorio.android.views;

/** Replays a queued trackPair call on its owner. */
final class DeferredTrackPair implements Runnable {
    private final DeferredViewManager.ForwardingCallbacks owner;
    private final String first;
    private final String second;
    private final boolean flag;

    DeferredTrackPair(DeferredViewManager.ForwardingCallbacks owner, String first, String second, boolean flag) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public void run() {
        owner.trackPair(first, second, flag);
    }
}
