/*
 * When run, makes the flow config it was built with the event's current one; its body matches
 * NextFlowTask's.
 */
package com.obrorio.android.event;

import com.obrorio.android.flow.FlowConfig;

final class PreviousFlowTask implements Runnable {
    private final FlowEvent event;
    private final FlowConfig flowConfig;

    PreviousFlowTask(FlowEvent event, FlowConfig flowConfig) {
        this.event = event;
        this.flowConfig = flowConfig;
    }

    @Override
    public void run() {
        event.setCurrentFlowConfig(flowConfig);
    }
}
