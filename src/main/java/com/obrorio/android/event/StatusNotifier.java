package com.obrorio.android.event;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.ObrorioEvent;

/**
 * Runs on the main looper. It delivers only if a listener is set and the owner is still alive when
 * it runs, and the owner must be a ObrorioEvent.
 */
final class StatusNotifier implements Runnable {
    private TPEventStatus status;
    private FlowEvent owner;

    StatusNotifier(FlowEvent flowEvent, TPEventStatus status) {
        owner = flowEvent;
        this.status = status;
    }

    @Override
    public final void run() {
        if (owner.statusListener != null && owner.getOwner() != null) {
            owner.log.info("(post) callStatusChangedCallback " + status.toString());
            owner.statusListener.statusChanged((ObrorioEvent) owner.getOwner(), status);
        } else {
            owner.log.info("callstatusChangedCallback failed " + owner.statusListener + " " + owner.getOwner());
        }
    }
}
