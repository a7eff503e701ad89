/*
 * Completion step of a fire: once the sequence ends, it either starts a reward flow not yet shown
 * (After mode only) or reports the finish to the requester's callback.
 */
package com.obrorio.android.event;

final class AfterFireTask implements Runnable {
    private FireTask fireTask;

    AfterFireTask(FireTask fireTask) {
        this.fireTask = fireTask;
    }

    @Override
    public final void run() {
        FlowEvent flowEvent = fireTask.event;
        FlowEvent.getScheduler().checkThread();

        if (flowEvent.eventConfig.getRewardMode() == EventConfig.RewardMode.After && !flowEvent.rewardShown) {
            if (flowEvent.rewardEvent.isAvailable("reward event in fire")) {
                flowEvent.flowAvailability.runFlow(flowEvent.rewardEvent.createCurrentFlow());
                // Returning right after this skips onFlowFinished, so the finish is not reported
                // in the same run that starts the reward flow.
                flowEvent.rewardShown = true;
                return;
            }
        }

        flowEvent.callback.onFlowFinished(fireTask.requester);
    }
}
