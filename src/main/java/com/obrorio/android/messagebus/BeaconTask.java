/*
 * Replaces whatever client is running with a fresh long-poll beacon client, registers the
 * controller for its responses and starts it from the stored last id.
 */
package com.obrorio.android.messagebus;

final class BeaconTask implements Runnable {
	
	private boolean skipFirstPing;
	private ComBusController controller; 
	
	BeaconTask(ComBusController controller, boolean skipFirstPing) {
		this.controller = controller; 
		this.skipFirstPing = skipFirstPing;
	}
	
	@Override
	public final void run() {
		// stop any running clients first
		controller.stop();
		
		controller.beaconClient = controller.createBeaconClient();
		controller.beaconClient.addListener(controller);

		// Ping frequency defaults to 30 seconds.
		controller.beaconClient.start(controller.config.getLastId(), controller.config.getBeaconConfig().json.getInt("ping_freq_secs", 30), skipFirstPing);
	}
	
}
