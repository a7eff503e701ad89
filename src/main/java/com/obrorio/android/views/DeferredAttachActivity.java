/*
 * Captures the owner and an Activity at construction, so the attach can be queued as a Runnable;
 * each run passes that same Activity to owner.attachActivity.
 */
package com.obrorio.android.views;

import android.app.Activity;

/** Replays a queued attachActivity call on its owner. */
final class DeferredAttachActivity implements Runnable {
    private final DeferredViewManager owner;
    private final Activity activity;

    DeferredAttachActivity(DeferredViewManager owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void run() {
        owner.attachActivity(activity);
    }
}
