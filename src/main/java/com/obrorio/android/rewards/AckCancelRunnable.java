package com.obrorio.android.rewards;

final class AckCancelRunnable implements Runnable {
    private RewardsManager manager;
    
    AckCancelRunnable(RewardsManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        // Detaches the listener and clears ackDownloader so startAck can run again; does nothing
        // when no ack is in flight.
        if (manager.ackDownloader != null) {
            if (manager.ackListener != null) {
                manager.ackDownloader.clearListener();
            }
            manager.ackDownloader = null;
        }
    }
}
