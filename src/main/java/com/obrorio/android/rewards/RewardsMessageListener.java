/*
 * Bus handler for rewards_available. Each message is parsed into a RewardsAvailableEvent on the
 * delivering thread, and the callback then moves handling to the dispatcher.
 */
package com.obrorio.android.rewards;

import org.json.JSONObject;

import com.obrorio.android.storage.MessageListener;

class RewardsMessageListener implements MessageListener {
	private RewardsAvailableEvent.AvailabilityCallback announcer;

	RewardsMessageListener(RewardsAvailableEvent.AvailabilityCallback announcer) {
		this.announcer = announcer;
	}

	@Override
	public final void gotMessage(String uid, JSONObject data) {
		announcer.onAvailable(new RewardsAvailableEvent(uid, data));
	}
}
