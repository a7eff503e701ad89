/*
 * Fetches one batch of messages over HTTP for the bus: download builds a request URL from the
 * session, last id, optional signal id and acknowledged ids, then hands it to a Downloader along
 * with a delay. Registered listeners are handed messages through deliverMessages or asked to
 * reschedule the beacon through notifyCancelled. Cancel drops all listeners and shuts the request
 * down. Each instance allows one download.
 */
package com.obrorio.android.messagebus;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

import com.obrorio.android.download.Config;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.session.Session;

final class MessageDownloader implements MessageSource {

	private Session session;
	private Config config;
	private Downloader request;
	private String host;
	private int port;
	private String scheme;
	
	Logger log =  Logger.root().createChild("ComBus" + getClass().getSimpleName());

	private ArrayList listeners = new ArrayList();

	private static Downloader createHttpRequest(Config c) {
		return new Downloader(c);
	}

	public MessageDownloader(String scheme, String host, int port, Session session, Config config) {
		this.host = host;
		this.port = port;
		this.scheme = scheme;
		this.session = session.copy();
		this.config = config.copy();
	}

	final synchronized void deliverMessages(JSONObject[] messages, long lastId) {
		for(Iterator it = listeners.iterator(); it.hasNext();)
			((DownloaderListener)it.next()).onMessages(messages, lastId);
	}
	
	private synchronized MessageDownloader registerListener(DownloaderListener listener) {
		listeners.add(listener);
		return this;
	}
	
	final synchronized void notifyCancelled() {
		for(Iterator it = listeners.iterator(); it.hasNext();)
			((DownloaderListener)it.next()).scheduleBeacon();
	}

	@Override
	public final MessageSource addListener(DownloaderListener downloaderListener) {
		return registerListener(downloaderListener);
	}

	@Override
	public final synchronized void cancel() {
		if(request!=null) {
			// Listeners are cleared before shutdown, so a cancelled request no longer reports
			// messages or cancellation through this object.
			listeners.clear();
			request.shutdown();
		}
	}

	/** Fetch messages, acknowledging the given ids.
	 *  Wait for downloadDelaySecs seconds first though.
	 */
	@Override
	public final synchronized void download(ArrayList ackIds, double downloadDelaySecs, long lastId, Long signalMessageId) {
		// Request stays set after a download, so an instance serves only one fetch.
		if(request!=null)
			throw new RuntimeException("already downloading, please use a new client");

		log.info("downloadMsgs");

		String ack = "";
		// Ack ids are joined with dashes, e.g. [5, 7, 9] gives "&ack=5-7-9"; a null or empty list
		// adds nothing.
		if(ackIds!=null && ackIds.size()>0) {
			ack = "&ack=";
			boolean first = true;
			for(Iterator it=ackIds.iterator(); it.hasNext();) {
				if(!first)
					ack += "-";
				ack += it.next();
				first = false;
			}
		}

		String signal = signalMessageId==null ? "" : "&signal_message_id=" + signalMessageId;

        // The ts parameter is the current time in milliseconds.
        String url = String.format("%s://%s:%d/?app_id=%s&sid=%s&last_id=%d&ts=%d%s%s",
				scheme,
				host,
				port,
				session.getAppId(),
				session.getSessionId(),
				lastId,
				new Date().getTime(),
				signal,
				ack);

		log.info("url: " + url);

		request = createHttpRequest(config);
		request.setListener(new DownloadCallback(this));
		request.download("combus", url, downloadDelaySecs);
	}
}
