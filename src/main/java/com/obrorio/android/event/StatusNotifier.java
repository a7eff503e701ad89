package com.obrorio.android.event;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.ObrorioEvent;

/**
 * Runs on the main looper. It delivers only if a listener is set and the owner is still alive when
 * it runs, and the owner must be a ObrorioEvent.
 */
final class StatusNotifier implements Runnable {
    private TPEventStatus status;
    private FlowEvent event;

    StatusNotifier(FlowEvent flowEvent, TPEventStatus status) {
        event = flowEvent;
        this.status = status;
    }

    @Override
    public final void run() {
        if (event.statusListener != null && event.getOwner() != null) {
            event.log.info("(post) callStatusChangedCallback " + status.toString());
            event.statusListener.statusChanged((ObrorioEvent) event.getOwner(), status);
        } else {
            event.log.info("callstatusChangedCallback failed " + event.statusListener + " " + event.getOwner());
        }
    }
}
