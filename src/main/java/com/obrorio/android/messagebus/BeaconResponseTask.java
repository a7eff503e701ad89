package com.obrorio.android.messagebus;

/** Processes beacon responses.
 */
final class BeaconResponseTask implements Runnable {

	private Long lastId;
	private String status;
	private Long messageId;
	
	private ComBusController controller;

	BeaconResponseTask(ComBusController controller, Long lastId, Long messageId, String status) {
		this.controller = controller;
		this.lastId = lastId;
		this.messageId = messageId;
		this.status = status;
	}


	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		controller.log.logValue("beacon response lastId", lastId);
		controller.log.logValue("messageId", messageId);
		controller.log.logValue("s", status);

		// Ids from the beacon override the stored lastId. The restarted beacon skips its first
		// ping.
		if(lastId!=null) {
			// sync
			controller.config.setLastId(lastId);
			// go on waiting instantly
			controller.scheduleBeacon(true);
		} else if(status!=null && messageId!=null && messageId<=controller.config.getLastId()) {
			// duplicated notification, just switch to waiting
			controller.scheduleBeacon(true);
		} else if(status!=null) {
			// there's an extra message, lets make a delay for it!
			BusConfig.DelayConfig delay = controller.config.getDelayConfig();
			Double delaySecs = null;
			// The delay table is keyed by status. A missing or non-positive entry means no delay.
			Integer secs = delay.json.getObject("delayed_download_secs", "{}").getInt(status, null);
			if(secs!=null && secs>0) {
				// Uniform in [0, secs). For example, secs=60 gives a delay anywhere from 0 up to
				// just under 60 seconds, spreading downloads over time.
				delaySecs = Math.random()*secs;
				controller.log.info("delayed download schedule");
				controller.log.debug("delaySecs=" + delaySecs);
			}

			if(delaySecs==null)
				delaySecs = 0.0;

			// data communication is required
			controller.scheduleDownload(null, delaySecs, messageId);
		} else {
			controller.log.warn("unexpected result is received from beacon, reschedule");
			controller.scheduleBeacon(true);
		}
	}

}
