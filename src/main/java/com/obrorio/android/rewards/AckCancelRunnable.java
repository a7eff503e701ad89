package com.obrorio.android.rewards;

final class AckCancelRunnable implements Runnable {
    private RewardsManager manager;
    
    AckCancelRunnable(RewardsManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        // Detaches the listener and clears ackFlow so startAck can run again; does nothing when no
        // ack is in flight.
        if (manager.ackFlow != null) {
            if (manager.ackListener != null) {
                manager.ackFlow.clearListener();
            }
            manager.ackFlow = null;
        }
    }
}
