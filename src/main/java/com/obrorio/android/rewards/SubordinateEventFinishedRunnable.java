/*
 * Finish callback for subordinate reward events; like the main event's, it disables rewards until
 * acked.
 */
package com.obrorio.android.rewards;

final class SubordinateEventFinishedRunnable implements Runnable {
	private RewardsManager manager;
	
	SubordinateEventFinishedRunnable(RewardsManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void run() {
		manager.disableUntilAcked();
	}
}
