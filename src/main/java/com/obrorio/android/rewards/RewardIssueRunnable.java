/*
 * Posted once per reward; when it runs, it passes the reward's id and amount only to a listener
 * that implements Obrorio.RewardsListener, and otherwise does nothing.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.Obrorio;

/**
 * Main thread: hands one reward to the app.
 */
final class RewardIssueRunnable implements Runnable {
    private final RewardsManager manager;
    private final Reward reward;

    RewardIssueRunnable(RewardsManager manager, Reward reward) {
        this.manager = manager;
        this.reward = reward;
    }

    @Override
    public void run() {
        if (manager.listener instanceof Obrorio.RewardsListener) {
            ((Obrorio.RewardsListener) manager.listener).onReward(reward.getRewardId(), reward.getAmount());
        }
    }
}
