/*
 * Handles a downloaded batch: it saves the batch's last id, dispatches each message's data object,
 * and collects the ids of messages marked should_ack. If any need acknowledging, it schedules
 * another download that carries them at once; otherwise it goes back to beacon long-polling.
 */
package com.obrorio.android.messagebus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class MessageTask implements Runnable {

	private JSONObject[] objects;
	private long lastId;

	private ComBusController controller;

	MessageTask(ComBusController controller, JSONObject[] objects, long lastId) {
		this.controller = controller;
		this.objects = objects;
		this.lastId = lastId;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		controller.log.info("msgstore response");
		for(JSONObject o : objects)
			controller.log.logValue("msg[]", o);
		controller.log.logValue("lastId", lastId);

		// remember the last received id
		controller.config.setLastId(lastId);

		ArrayList ackIds = new ArrayList();
		for(JSONObject o : objects) {
			JSONObject msg = null;
			Long ackId = null;
			// A message whose parsing fails is logged and skipped, so it is neither dispatched nor
			// acknowledged.
			try {
				if(o.has("should_ack") && o.getBoolean("should_ack"))
					ackId = o.getLong("id");
				msg = o.getJSONObject("data");
			} catch (JSONException e) {
				controller.log.error("unable to parse message");
				controller.log.logException(e);
			}

			if(msg!=null) {
				if(ackId!=null) {
					ackIds.add(ackId);
					controller.log.debug("to ack: " + ackId);
				}

				controller.dispatchMessage(msg);
			}
		}

		// go waiting
		if(ackIds.size()==0) {
			controller.scheduleBeacon(false);
		} else {
			// Delay is zero so acks go out immediately.
			controller.scheduleDownload(ackIds, 0, controller.signalMessageId);
		}
	}

}
