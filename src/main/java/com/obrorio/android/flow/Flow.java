package com.obrorio.android.flow;

import android.app.Activity;

/**
 * Something shown to the user for an event. show() runs on the main thread; done must be run once,
 * on the main thread, when the flow is over.
 */
public abstract class Flow {
    Runnable finishCallback;

    /**
     * Runs on the dispatcher thread after the flow closed.
     */
    public void setFinishCallback(Runnable finishCallback) {
        this.finishCallback = finishCallback;
    }

    abstract void show(Activity activity, Runnable done);
}
