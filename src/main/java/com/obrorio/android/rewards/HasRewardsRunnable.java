package com.obrorio.android.rewards;

/**
 * Main thread: tells the listener rewards became available.
 */
final class HasRewardsRunnable implements Runnable {
    private final RewardsManager manager;

    HasRewardsRunnable(RewardsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.listener != null) {
            manager.listener.onUpdate();
        }
    }
}
