/*
 * Captures a ForwardingCallbacks owner and a URL, so track can be queued as a Runnable and run
 * later with that URL.
 */
package com.obrorio.android.views;

/** Replays a queued track call on its owner. */
final class DeferredTrackCall implements Runnable {
    private final DeferredViewManager.ForwardingCallbacks owner;
    private final String url;

    DeferredTrackCall(DeferredViewManager.ForwardingCallbacks owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        owner.track(url);
    }
}
