/*
 * Performs one fire of an event. It records the fire and decides whether the event may open,
 * reporting onUnavailable or stopping when shouldOpen refuses. It then builds the flow sequence,
 * which may include a reward flow, and hands it to the runner with AfterFireTask as the
 * completion. Last, it posts a delayed PostFireTask.
 */
package com.obrorio.android.event;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.flow.Flow;
import com.obrorio.android.flow.FlowAvailability;

final class FireTask implements Runnable {
    final FlowEvent event;
    final FlowEvent requester;

    FireTask(FlowEvent event, FlowEvent requester) {
        this.event = event;
        this.requester = requester;
    }

    @Override
    public final void run() {

        if (event.eventConfig != null) {
            event.eventConfig.recordFire();
            if (event.eventConfig.isPreRender()) {
                event.preRenderPending = true;
            }
        }

        boolean check = true;
        // With no status listener, availability is checked here, which may recalculate the flow
        // first. With a listener, this check is skipped and only the status or runner state below
        // decides.
        boolean onlyIfAvailable = (event.statusListener == null);
        if (onlyIfAvailable) {
            check = event.isAvailable("fire");
        }
        Flow mainFlow;

        synchronized (event) {
            // A HAS_OFFERS status or an Available runner lets the fire go ahead, provided the
            // check above passed.
            if (check && (event.status == TPEventStatus.HAS_OFFERS || event.flowAvailability.getState() == FlowAvailability.AvailabilityState.Available)) {
                mainFlow = event.createCurrentFlow();
                if (mainFlow == null) {
                    event.log.info("Unavailable - missing config");
                    event.callback.onUnavailable(requester);
                    return;
                }

                if (!event.callback.shouldOpen(requester)) {
                    event.log.info("should not open");
                    return;
                }
                event.rewardShown = false;
            } else {
                event.log.info("Unavailable");
                event.callback.onUnavailable(requester);
                return;
            }
        }

        Flow[] sequence = event.buildFlowSequence(mainFlow);
        // rewardShown records whether the sequence already holds a reward flow. Two flows means
        // Before or After added one; a single flow that is not the main one means Replace swapped
        // it in.
        event.rewardShown = (sequence.length == 2);
        if (sequence.length == 1 && mainFlow != sequence[0]) {
            event.rewardShown = true;
        }

        event.flowAvailability.runSequence(requester, sequence, new AfterFireTask(this));

        int statusDelay = event.eventConfig.getAutoUpdateDelay();
        FlowEvent.getScheduler().postDelayed(new PostFireTask(this), statusDelay);
    }
}
