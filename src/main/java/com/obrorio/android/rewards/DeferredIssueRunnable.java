/*
 * Replays rewards that arrived before RewardsManager had state. updateConfig runs it after setting
 * state, and it passes the saved array to issueRewards.
 */
package com.obrorio.android.rewards;

final class DeferredIssueRunnable implements Runnable {
    private RewardIssuedRunnable parent;
    private Reward[] rewards;
    
    DeferredIssueRunnable(RewardIssuedRunnable parent, Reward[] rewards) {
        this.parent = parent;
        this.rewards = rewards;
    }
    
    @Override
    public final void run() {
        parent.listener.manager.issueRewards(rewards);
    }
}
