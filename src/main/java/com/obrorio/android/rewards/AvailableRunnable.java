/*
 * Handles one parsed rewards_available message on the dispatcher thread. If RewardsManager has no
 * state yet, a copy of the completion map is queued in deferred, and updateConfig replays it once
 * state arrives. Otherwise handleAnnouncement processes the map at once.
 */
package com.obrorio.android.rewards;

import java.util.HashMap;

final class AvailableRunnable implements Runnable {
	final RewardsAvailableEvent.AvailabilityCallback announcer;
    private RewardsAvailableEvent rewards;
    
    AvailableRunnable(RewardsAvailableEvent.AvailabilityCallback announcer, RewardsAvailableEvent rewards) {
    	this.announcer = announcer;
    	this.rewards = rewards;
    }
    
	@Override
	public final void run() {
		
        HashMap completionIds = rewards.getCompletions();
        
        announcer.manager.log.debug("reward is available");
        announcer.manager.log.logValue("msg", rewards);

        // handleAnnouncement reads the issued and ignored sets from state, so it cannot run before
        // updateConfig sets state.
        if (announcer.manager.state == null) {
            announcer.manager.log.verbose("deferred");
            announcer.manager.deferred.add(new DeferredAvailableRunnable(this, completionIds));
            return;
        }

        announcer.manager.handleAnnouncement(completionIds);
	}
}
