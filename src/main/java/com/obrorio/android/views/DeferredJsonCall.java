/*
 * Holds the JSONObject by reference, so any change made to it before run executes is what
 * owner.handleJson receives.
 */
package com.obrorio.android.views;

import org.json.JSONObject;

/** Replays a queued handleJson call on its owner. */
final class DeferredJsonCall implements Runnable {
    private final DeferredViewManager owner;
    private final JSONObject json;

    DeferredJsonCall(DeferredViewManager owner, JSONObject json) {
        this.owner = owner;
        this.json = json;
    }

    @Override
    public void run() {
        owner.handleJson(json);
    }
}
