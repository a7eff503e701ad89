/*
 * Finish callback of the main reward event: when its flow ends, rewards are disabled until an ack
 * reply of "1" arrives.
 */
package com.obrorio.android.rewards;

final class MainEventFinishedRunnable implements Runnable {
    private RewardsManager manager;
    
    MainEventFinishedRunnable(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.disableUntilAcked();
    }
}
