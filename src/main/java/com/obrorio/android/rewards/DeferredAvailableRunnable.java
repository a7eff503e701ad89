/*
 * Replays a queued announcement. updateConfig runs it after setting state, and it passes the saved
 * completion map to handleAnnouncement.
 */
package com.obrorio.android.rewards;

import java.util.HashMap;

final class DeferredAvailableRunnable implements Runnable {
    private AvailableRunnable parent;
    private HashMap map;
    
    DeferredAvailableRunnable(AvailableRunnable parent, HashMap map) {
        this.parent = parent;
        this.map = map;
    }
    
    @Override
    public final void run() {
        parent.announcer.manager.handleAnnouncement(map);
    }
}
