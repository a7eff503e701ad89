/*
 * Finish callback on each flow from RewardEvent.createCurrentFlow. It checks the dispatcher thread
 * and runs the event's completionCallback, or does nothing when none is set.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.util.Dispatcher;

final class RewardEventRunnable implements Runnable {
    private RewardEvent event;
    
    RewardEventRunnable(RewardEvent event) {
        this.event = event;
    }

    @Override
    public final void run() {
        if (event.completionCallback != null) {
            Dispatcher.getInstance().checkThread();
            event.completionCallback.run();
        }
    }
}
