package com.obrorio.android.hyprmx;

import android.app.Activity;

/**
 * One link in the periodic re-init loop; each run calls startInit, which schedules the next task.
 */
final class InitTimeoutTask implements Runnable {
    private HyprMXManager manager;
    private int sequenceId;
    private Activity activity;

    InitTimeoutTask(HyprMXManager manager, int sequenceId, Activity activity) {
        this.manager = manager;
        this.sequenceId = sequenceId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Skip when a newer config has been applied since this task was scheduled.
        if (HyprMXManager.sequence != sequenceId) {
            return;
        } else {
            // startInit still skips while showing, which ends this loop until a new config
            // restarts it.
            manager.startInit(sequenceId, activity);
        }
    }
}
