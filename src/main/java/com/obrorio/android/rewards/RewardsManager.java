/*
 * Keeps the rewards state and drives it on the dispatcher thread. updateConfig copies an incoming
 * RewardsState, replays queued deferred work and recomputes availability. handleAnnouncement
 * records announced completion ids. issueRewards records issued and ignored ids, then starts a
 * single ack download. Availability is written to the default flow's "is_available" flag and
 * pushed to each live RewardEvent, and a finished reward flow turns it off until an ack reply of
 * "1".
 */
package com.obrorio.android.rewards;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONObject;

import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.core.ConfigSource;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.download.Config;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.event.FlowEvent;
import com.obrorio.android.flow.FlowAvailability;
import com.obrorio.android.flow.FlowConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messagebus.ComBusController;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.webview.FlowEngine;

public final class RewardsManager {
	public interface Listener {
		void onStatusChanged(String eventName, int newStatus);
		void onUpdate();
	}

	/**
	 * Key of the flow config in state whose is_available flag holds availability and whose URL
	 * config is used for acks.
	 */
	private static String DEFAULT_FLOW_KEY = "__default_flow__";
    /**
     * Static, so it is shared across managers. It hides the missing-default-flow warning on the
     * first syncAvailability call only.
     */
    private static boolean firstSync = true;

	/**
	 * Holds weak references to the main and subordinate events; notifyEvents drops entries whose
	 * event was collected.
	 */
	private LinkedList events = new LinkedList();
	Logger log = Logger.root().child(this);

	/**
	 * Runnables queued while state is null. updateConfig runs them in insertion order, then clears
	 * the list.
	 */
	ArrayList deferred = new ArrayList();

	/**
	 * Stays null until the first non-null, differing updateConfig. The deferral paths check it
	 * before calling handleAnnouncement or issueRewards.
	 */
	RewardsState state;
	Configuration configuration;
	Downloader ackDownloader;
	Downloader.DownloadListener ackListener;
	private RewardEvent mainEvent;
	Config downloadConfig;
	final UrlBuilder urlBuilder;
	Listener listener;
	/**
	 * Shared with the reward events made for other events, so they can be shown.
	 */
	private FlowAvailability availability;
	
	/**
	 * Set false by disableUntilAcked and true again by an ack reply of "1" or a __NO_REWARDS__
	 * batch. While it is false, syncAvailability reports no rewards.
	 */
	boolean rewardsEnabled = true;
	
	/**
	 * Main-looper handler. Reward delivery and the has-rewards notice are posted here rather than
	 * to the dispatcher.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * handleAnnouncement resets this to false, so the next syncHasRewards can post
	 * HasRewardsRunnable again.
	 */
	boolean hasRewards = false;

	/**
	 * Create manager
	 *
	 * @param hub handlers hub
	 * @param configSource configuration source
	 * @param builder url builder
     * @param engine flow engine
     * @param availability availability checker
     * @param callback event callback
     * @param config configuration
	 */
	public RewardsManager(ComBusController.MessageDispatcher hub, ConfigSource configSource, UrlBuilder builder,
            FlowEngine engine, FlowAvailability availability, FlowEvent.EventCallback callback, Configuration config) {
		super();
		
		log.debug("init, subscribe");
		
		this.urlBuilder = builder;
		this.configuration = config;
		this.availability = availability;
		
		RewardsAvailableEvent.AvailabilityCallback watcher = new RewardsAvailableEvent.AvailabilityCallback(this);
		
		// rewards_available messages
		hub.addHandler("rewards_available", new RewardsMessageListener(watcher));
		 
		// config ready
		configSource.addListener(new ConfigUpdateListener(this));

        // Runs last because it needs urlBuilder. state is still null here, so the main event
        // starts without a rewards state.
        createMainEvent(engine, availability, callback);
	}

	/**
	 * Get the dispatcher
	 * 
	 * @return dispatcher
	 */
	protected static Dispatcher getDispatcher() {
		return Dispatcher.getInstance();
	}

    private void createMainEvent(FlowEngine engine, FlowAvailability availability, FlowEvent.EventCallback callback) {
    	Dispatcher.getInstance().checkThread();

        log.debug("init reward event");

        mainEvent = new RewardEvent(callback);
        mainEvent.setCompletionCallback(new MainEventFinishedRunnable(this));
        mainEvent.init(new JSONObject(), engine, urlBuilder, availability, state, null);
        events.add(new WeakReference(mainEvent));
        syncHasRewards();
    }

	/**
	 * Delivers one reward unless any of its completion ids was already issued or ignored. Every id
	 * is appended to completion_ids_issued either way. On a hold, each id is also marked ignored:
	 * ids {5, 7} with 7 issued before leave both 5 and 7 recorded as issued and as ignored, and
	 * nothing is delivered.
	 */
	private void issueReward(Reward reward) {
    	Dispatcher.getInstance().checkThread();

        log.debug("doIssueReward");
        log.logValue("data", reward.getRawData());

		// hold the reward back if any of its completions was already issued or ignored
		Set issued = state.getIssuedIds();
        Set ignored = state.getIgnoredIds();
		boolean holdOn = false;

        long[] completionIds = reward.getCompletionIds(); 
		// The loop does not break, so each clashing id logs its own warning.
		for (long completionId : completionIds) {
			if (issued.contains(completionId) || ignored.contains(completionId)) {
				log.warn("the reward interferes with earlier ones, skip "+completionId);
				holdOn = true;
			}
		}
		
		for (long completionId : completionIds) {
            state.json.append("completion_ids_issued", Long.valueOf(completionId));
			log.logValue("newCompletionId", Long.valueOf(completionId));
            if (holdOn) {
                state.addIgnored(completionId);
            }
		}

        if (holdOn) {
            return;
        }

        handler.post(new RewardIssueRunnable(this, reward));
	}

	/**
	 * Filters an announced completion map against state and appends the remaining ids to
	 * completion_ids_announced. ForceEnqueued ids lose their issued and ignored marks first; other
	 * ids that are already issued or ignored are skipped. {1: Enqueued, 2: ForceEnqueued} with
	 * both issued before keeps only 2.
	 */
	void handleAnnouncement(HashMap completions) {
    	Dispatcher.getInstance().checkThread();
		
		log.debug("handling reward announcement");

    	// how many of them are already known to be issued or ignored?
        Set issued = state.getIssuedIds();
        Set ignored = state.getIgnoredIds();
		
        HashMap ids = new HashMap();
        for (Long completionId : (Set<Long>)completions.keySet()) {
        	if (completions.get(completionId) == RewardsAvailableEvent.CompletionType.ForceEnqueued) {
        		if (issued.contains(completionId)) {
        			log.debug("was issued before");
        			state.removeIssued(completionId);
        			// Each set is read again after a removal, so the checks below see the updated
        			// state.
        			issued = state.getIssuedIds();
        		}
				if (ignored.contains(completionId)) {
					log.debug("was ignored before");
        			state.removeIgnored(completionId);
        			ignored = state.getIgnoredIds();
				}
				log.debug("forcing reward completion "+completionId);
        	}
			
            if (issued.contains(completionId)) {
                log.info("skip "+completionId+", was already issued");
                continue;
            }
            
            if (ignored.contains(completionId)) {
            	log.info("skip "+completionId+", was already ignored");
            	continue;
            }

            ids.put(completionId, completions.get(completionId));
        }
        
        if (ids.size() == 0) {
        	log.debug("nothing to do");
        } else {
        	hasRewards = false;
        	for (Long completionId : (Set<Long>)ids.keySet()) {
        		if (completionId != null) {
        			log.logValue("completionId", completionId);
        	    	state.json.append("completion_ids_announced", Long.valueOf(completionId.longValue()));
        		}
        	}
            // false: events are notified only if is_available changes.
            syncAvailability(false);
        }
        
		// configuration may be null, and then nothing is flushed.
		if (configuration != null) {
			configuration.forceFlush();
		}
	}

	/**
	 * A single reward with id __NO_REWARDS__ means there are none: rewards are re-enabled and no
	 * ack is sent. Otherwise each reward goes through issueReward. In both cases, each announced
	 * id that is neither issued nor ignored then becomes ignored, so announced {1, 2} with only 1
	 * issued marks 2 ignored.
	 */
	void issueRewards(Reward[] rewards) {
    	Dispatcher.getInstance().checkThread();

		boolean rewardsDataDownloaded = true;
		if ((rewards.length == 1) && ("__NO_REWARDS__").equals(rewards[0].getRewardId())) {
			log.info("no rewards");
			rewardsDataDownloaded = false;
			rewardsEnabled = true;
		}
		else {
			for (int i=0; i<rewards.length; i++) {
	            issueReward(rewards[i]);
			}
		}

    	Set ids = state.getAnnouncedIds();
        Set issued = state.getIssuedIds();
        Set ignored = state.getIgnoredIds();
		for (Long completionId : (Set<Long>)ids) {
            if (!issued.contains(completionId) && !ignored.contains(completionId)) {
                state.addIgnored(completionId.longValue());
                log.logValue("newIgnoredId", completionId);
            }
		}
		
		if (configuration != null) {
			configuration.forceFlush();
		}

		// true: events are refreshed even when is_available did not change.
		syncAvailability(true);

		// we have rewards, need to ask the server whether it is ok.
		if (rewardsDataDownloaded) {
	        // An empty batch still acks; only the __NO_REWARDS__ marker skips the ack.
	        startAck();
		}
	}

	/**
	 * Sets is_available to whether rewards are enabled and at least one announced id is neither
	 * issued nor ignored: announced {1, 2} with issued {1} gives true. Events are refreshed when
	 * sync is true or the flag flips. Without a default flow config nothing is written.
	 */
	void syncAvailability(boolean sync) {
    	Dispatcher.getInstance().checkThread();

		// Index 1 of a fresh stack trace is the caller, which is named only in the log.
		log.debug("syncAvailability "+rewardsEnabled+" by "+new Exception("trace").getStackTrace()[1]);
		FlowConfig flowConfig = state.getFlow(DEFAULT_FLOW_KEY);
		if (flowConfig != null) {
			boolean oldVal = flowConfig.json.getBoolean("is_available", Boolean.valueOf(false));
    		boolean hasRewards = false;
			if (rewardsEnabled) {
	    		Set ids = state.getAnnouncedIds();
	            Set issued = state.getIssuedIds();
	            Set ignored = state.getIgnoredIds();
				for (Long announcedId : (Set<Long>)ids) {
					if (issued.contains(announcedId) || ignored.contains(announcedId)) {
						continue;
					}
					hasRewards = true;
					break;
				}
			}
			
			log.logValue("newIsAvail", Boolean.valueOf(hasRewards));
			flowConfig.json.putBoolean("is_available", Boolean.valueOf(hasRewards));

			if (sync || (oldVal != hasRewards)) {
				notifyEvents();
			}
		}
		else {
	        if (!firstSync) {
		        log.warn("no default flow config was found");
	        }
		}
        
    	// Cleared on every path after the first call, so later calls warn when the default flow is
    	// missing.
    	firstSync = false;
	}
	
	/**
	 * Only one ack may be in flight. ackDownloader stays set until AckCancelRunnable clears it, and a
	 * call in the meantime sends nothing. Without a default flow config (the ack URL) nothing is
	 * sent.
	 */
	private void startAck() {
    	Dispatcher.getInstance().checkThread();

		log.debug("fire ack");

		if (ackDownloader != null) {
			log.warn("cannot ack, seems that already acking, something is terribly wrong, halt");
			return;
		}
		if (state.getFlow(DEFAULT_FLOW_KEY) == null) {
			return;
		}

        // Uses the config from setDownloadConfig. The reply goes to AckResponseHandler, which
        // ackListener also holds for AckCancelRunnable.
        ackDownloader = new Downloader(downloadConfig);
        // The URL builder is given the current state right before the ack URL is built.
        urlBuilder.setRewardEvents(state);
        UrlConfig ackConfig = state.getFlow(DEFAULT_FLOW_KEY).getUrlConfig();
        ackDownloader.setListener(ackListener = new AckResponseHandler(this));
        ackDownloader.download("rewards_ack", urlBuilder.buildUrl(ackConfig), 0.0);
	}

	/**
	 * Clearing ackDownloader is posted to the dispatcher thread.
	 */
	void cancelAckLater() {
    	Dispatcher.getInstance().post(new AckCancelRunnable(this));
	}
	
	/**
	 * Pushes state to each event still referenced through setConfig. Collected events are removed
	 * through the iterator, which avoids ConcurrentModificationException.
	 */
	private void notifyEvents() {
		Iterator it = events.iterator();
		while (it.hasNext()) {
			WeakReference r = (WeakReference)it.next();
			RewardEvent e = (RewardEvent)r.get();
			if (e == null) {
				it.remove();
				continue;
			}
			e.setConfig(state);
		}
	}
	
	/**
	 * Both finish runnables call this. Availability goes false at once, and events are notified
	 * only if is_available was true.
	 */
	void disableUntilAcked() {
    	Dispatcher.getInstance().checkThread();

		rewardsEnabled = false;
		log.debug("disable rewards flow until not acked");
		syncAvailability(false);
	}
	
    /**
     * Posts HasRewardsRunnable to the main looper only when the main event's availability turns
     * from false to true. In every call it then posts a SyncRunnable to the dispatcher 5000 ms
     * later. The first call comes from createMainEvent.
     */
    final synchronized void syncHasRewards() {
    	Dispatcher.getInstance().checkThread();

		boolean oldHasRewards = hasRewards;
		hasRewards = mainEvent.isAvailable("syncHasRewards");
		if (hasRewards && !oldHasRewards) {
			handler.post(new HasRewardsRunnable(this));
		}
    	Dispatcher.getInstance().postDelayed(new SyncRunnable(this), 5000L);
    }

	/**
	 * Create a subordinate rewards event bound to the current rewards state.
	 *
	 * @return new event
	 */
	@SuppressWarnings("unchecked")
	public final RewardEvent createSubordinateEvent(String uid, JSONObject data, FlowEngine engine, FlowEvent.EventCallback callback) {
    	Dispatcher.getInstance().checkThread();

		log.debug("create subordinate reward event "+uid);
		// The subordinate event shares state, urlBuilder and availability. The weak reference lets
		// it be collected once callers drop it.
		RewardEvent event = new SubordinateRewardEvent(uid, data, engine, state, callback, urlBuilder, availability);
		event.setCompletionCallback(new SubordinateEventFinishedRunnable(this));
		events.add(new WeakReference(event));
		return event;
	}
	
	public final void setDownloadConfig(Config config) {
		downloadConfig = config;
	}
	
	public final void updateConfig(RewardsState config) {
    	Dispatcher.getInstance().checkThread();

		log.debug("update config");
		// A null or equal state is ignored, so deferred work stays queued until a different state
		// arrives.
		if (config == null) {
			log.verbose("nothing to do at 1");
			return;
		}
		if (config.equals(state)) {
			log.verbose("nothing to do at 2");
			return;
		}
		
		// state is a copy, so later edits to the argument do not reach it; the URL builder gets the
		// argument itself.
		state = config.copy();
		urlBuilder.setRewardEvents(config);
        // Deferred runnables run only after state is set, because handleAnnouncement and
        // issueRewards read it.
        if (deferred.size() > 0) {
            for (Runnable r : (ArrayList<Runnable>)deferred) {
                r.run();
            }
            deferred.clear();
        }
        
        // true: events get the new state even if is_available did not change.
        syncAvailability(true);
	}
	
	public final synchronized void setListener(Listener l) {
		listener = l;
	}

	public final RewardEvent getMainEvent() {
		return mainEvent;
	}

	public final synchronized boolean hasRewards() {
		return hasRewards;
	}

	public final void flushMainEvent() {
		// mainEvent is set during construction by createMainEvent.
		mainEvent.fire();
	}
}
