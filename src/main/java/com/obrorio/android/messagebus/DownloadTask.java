/*
 * Stops any running client, then starts a single fetch on a new downloader with the stored last id
 * and the controller's signal message id.
 */
package com.obrorio.android.messagebus;

import java.util.ArrayList;

final class DownloadTask implements Runnable {

	private ArrayList ackIds;
	private double delaySecs;
	
	private ComBusController controller; 

	DownloadTask(ComBusController controller, ArrayList ackIds, double delaySecs) {
		this.controller = controller; 
		
		this.ackIds = ackIds;
		this.delaySecs = delaySecs;
	}
	
	
	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		// stop any running clients first
		controller.stop();
		
		controller.downloader = controller.createDownloader();
		controller.downloader.addListener(controller);
		// Each task needs a new downloader, since download throws if one already ran.
		controller.downloader.download(ackIds, delaySecs, controller.config.getLastId(), controller.signalMessageId);
	}

}
