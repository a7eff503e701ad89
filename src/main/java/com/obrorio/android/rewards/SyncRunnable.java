/*
 * Defers the manager's syncHasRewards call to whichever thread runs this runnable.
 */
package com.obrorio.android.rewards;

final class SyncRunnable implements Runnable {
    private final RewardsManager manager;

    SyncRunnable(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.syncHasRewards();
    }
}
