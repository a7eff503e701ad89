/*
 * Wires the SDK's parts together and relays between them and the app. start() records the
 * activity, app key and sid on the caller's thread and posts build() to the Dispatcher thread,
 * which creates the parts in dependency order, sets ready, applies the current merged config and
 * attaches events queued before it was ready. Each config change then pushes every section to its
 * consumer and rebuilds the config of each live event. Flow, brain and rewards callbacks are
 * forwarded to Obrorio's static listeners, event callbacks being reposted to the main thread. The
 * ready flag gates config and state work until build has finished, and events are held weakly and
 * pruned once collected.
 */
package com.obrorio.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.assets.AssetEntry;
import com.obrorio.android.assets.AssetRegistry;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.configuration.MergedConfig;
import com.obrorio.android.core.ConfigSource;
import com.obrorio.android.download.Config;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.event.FlowEvent;
import com.obrorio.android.flow.FlowAvailability;
import com.obrorio.android.flow.FlowFactory;
import com.obrorio.android.flow.OfferFlows;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.logging.LoggerConfig;
import com.obrorio.android.messagebus.BusConfig;
import com.obrorio.android.messagebus.ComBusController;
import com.obrorio.android.offers.OffersApi;
import com.obrorio.android.rewards.ConfigUpdateListener;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.session.Session;
import com.obrorio.android.storage.ExternalFileStorage;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.util.DeviceInfo;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.util.UserAgentResolver;
import com.obrorio.android.webview.ErrorDialogConfig;
import com.obrorio.android.webview.ErrorDialogStrings;
import com.obrorio.android.webview.FlowEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Builds the SDK's parts on the dispatcher thread, feeds every config change to them and turns
 * their callbacks into the app's listener calls (on the main thread).
 * <p>Config sections read: "log_level", "download" (download options), "assets" (asset
 * registry), "bus" (message bus), "events", "rewards", "error_dialog".
 */
public final class Core implements FlowEvent.EventCallback, FlowEngine.Listener, RewardsManager.Listener,
        Configuration.ChangeListener, ConfigSource, Obrorio.RewardsListener, FlowAvailability.ActivityProvider,
        AdColonyManager.OfferCallback {
    private final Logger log = Logger.root().child(this);
    /**
     * Used to run app listener calls and the user-agent lookup on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by start and setSid on the caller's thread and read on the dispatcher thread, hence
     * volatile.
     */
    volatile String appKey;
    volatile String sid;
    /**
     * Replaced on every start call, repeated ones included, so getActivity returns the latest
     * activity.
     */
    private volatile Activity activity;
    /**
     * Replaced whole by a new unmodifiable set on each config change, so a reader on another
     * thread sees either the old set or the new one.
     */
    private volatile Set<String> eventNames = Collections.emptySet();
    /**
     * Set only at the end of build; until then config changes and state changes are ignored
     * because most parts are still null.
     */
    volatile boolean ready;
    /**
     * Read and set only inside synchronized start, so only the first call builds.
     */
    private boolean started;

    private Context context;
    private Session session;
    private UrlBuilder urlBuilder;
    private AssetsManager assets;
    private ComBusController comBus;
    private Configuration configuration;
    private FlowEngine engine;
    private FlowAvailability availability;
    private FlowFactory flowFactory;
    private OfferFlows offerFlows;
    volatile RewardsManager rewards;
    private OffersApi offersApi;
    private ErrorDialogStrings errorDialogStrings;
    /**
     * Each registered listener gets the rewards section on every config change.
     */
    private final List<ConfigUpdateListener> configListeners = new ArrayList<ConfigUpdateListener>();
    /**
     * Weak so Core does not keep alive an event the app has dropped; liveEvents prunes the cleared
     * entries.
     */
    private final List<WeakReference<ObrorioEvent>> events = new ArrayList<WeakReference<ObrorioEvent>>();

    Core() {
    }

    /**
     * The event names the config knows.
     */
    public Set<String> getEventNames() {
        // Empty until the first config change has been applied.
        return eventNames;
    }

    synchronized void start(Activity activity, String appKey, final String sid) {
        this.activity = activity;
        if (started) {
            // A repeated start only updates the activity and, for a new non-null sid, the session;
            // a null or unchanged sid is ignored.
            if (sid != null && !sid.equals(this.sid)) setSid(sid);
            return;
        }
        started = true;
        this.appKey = appKey;
        // The application context is kept rather than the activity, and it must be set before
        // storedSid reads preferences from it.
        this.context = activity.getApplicationContext();
        this.sid = sid != null ? sid : storedSid();
        // State changes can arrive on any thread; the hop to the dispatcher plus the ready check
        // keep applyState from touching parts before build has created them.
        Obrorio.state.changeListener = new Runnable() {
            @Override
            public void run() {
                Dispatcher.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ready) applyState();
                    }
                });
            }
        };
        // A RuntimeException from start is taken to mean the dispatcher already runs, and is
        // logged rather than thrown.
        try {
            Dispatcher.getInstance().start();
        } catch (RuntimeException alreadyRunning) {
            log.info("dispatcher already running");
        }
        // Running build on the dispatcher keeps creation of the parts on the same thread as their
        // later config updates.
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                build();
            }
        });
    }

    /**
     * Without a sid from the app, one is made once and kept.
     */
    private String storedSid() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("obrorio_sdk", Context.MODE_PRIVATE);
        String stored = prefs.getString("sid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // A random UUID is written once, so later launches without an app sid reuse it;
            // apply() saves asynchronously.
            prefs.edit().putString("sid", stored).apply();
        }
        return stored;
    }

    void setSid(final String sid) {
        this.sid = sid;
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The session is replaced on the dispatcher; if already built, the whole config is
                // reapplied so the URL builder, bus and engine receive the new session.
                session = new Session(appKey, sid);
                if (ready) onConfigChanged(configuration.getMergedConfig(), null, null);
            }
        });
    }

    private void build() {
        log.info("init " + appKey);
        // The session must exist before applyState, which hands it to the URL builder.
        session = new Session(appKey, sid);
        ExternalFileStorage storage = new ExternalFileStorage(context);
        urlBuilder = new UrlBuilder();
        // Engine and configuration do not exist yet, so applyState only sets the URL builder's
        // configs here.
        applyState();
        assets = new AssetsManager(urlBuilder, storage);
        assets.setPartialsDir(storage.getPartialsDir());
        comBus = new ComBusController();
        ComBusController.MessageDispatcher messages = new ComBusController.MessageDispatcher();
        comBus.addListener(messages);
        configuration = new Configuration(messages, assets, storage);
        engine = new FlowEngine(context, assets);
        engine.setListener(this);
        availability = new FlowAvailability(this);
        flowFactory = new FlowFactory(urlBuilder, this);
        offerFlows = new OfferFlows(activity, urlBuilder, storage, storage.getPartialsDir(), this);
        flowFactory.setOfferFlows(offerFlows);
        rewards = new RewardsManager(messages, this, urlBuilder, engine, availability, this, configuration);
        rewards.setListener(this);
        offersApi = new OffersApi(configuration, assets);
        errorDialogStrings = new ErrorDialogStrings();
        // Subscribed only after every part exists; a change arriving before ready is set still
        // returns early.
        configuration.subscribeOnChangeListener(this);
        // Device info is filled in later and asynchronously; until then the URL builder and engine
        // have none.
        resolveDevice();
        ready = true;
        // The config known at build time is applied once here.
        onConfigChanged(configuration.getMergedConfig(), null, null);
        // Events created before the core was ready wait in Obrorio.pending; they are attached now
        // and the queue emptied.
        for (ObrorioEvent event : Obrorio.pending) {
            attach(event);
        }
        Obrorio.pending.clear();
    }

    /**
     * The user agent comes from a WebView on the main thread; then the device info is complete.
     */
    private void resolveDevice() {
        final UserAgentResolver resolver = new UserAgentResolver(context);
        // The resolver runs on the main thread, and its result is handed back to the dispatcher,
        // where the other parts are updated.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                resolver.resolve(new Runnable() {
                    @Override
                    public void run() {
                        Dispatcher.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                // no advertising id service here: none is sent, and tracking counts as limited
                                DeviceInfo info = new DeviceInfo(context, resolver.getUserAgent(), new DeviceInfo.AdIdInfo() {
                                    public String getGaid() {
                                        return "";
                                    }

                                    public boolean getLimitAdTracking() {
                                        return true;
                                    }
                                }, appKey);
                                urlBuilder.setDeviceInfo(info);
                                engine.setDeviceInfo(info);
                            }
                        });
                    }
                });
            }
        });
    }

    private void applyState() {
        urlBuilder.setConfigs(session, Obrorio.state.customState(), Obrorio.state.snapshot());
        // Both are null when called from build or before it, so only the URL builder is updated
        // then.
        if (engine != null && configuration != null) {
            engine.setConfig(new com.obrorio.android.webview.Config(configuration.getMergedConfig().toString()), Obrorio.state.snapshot());
        }
    }

    void attach(ObrorioEvent event) {
        FlowEvent flowEvent = event.flowEvent;
        // Null params become an empty JSON object.
        JSONObject params = new JSONObject(event.params == null ? new HashMap<String, String>() : event.params);
        flowEvent.init(params, engine, urlBuilder, availability,
                eventConfig(flowEvent.getEventName(), configuration.getMergedConfig().toJson(null).optJSONObject("events")), rewards);
        // Kept weakly so later config changes and brain resets reach the event while the app holds
        // it.
        events.add(new WeakReference<ObrorioEvent>(event));
    }

    /**
     * The config of one event from the merged config's "events" (a copy; empty when absent).
     */
    private EventConfig eventConfig(String name, JSONObject events) {
        // No "events" section or no entry for the name yields an empty config, so eventConfig("x",
        // null) still returns a usable EventConfig.
        JSONObject json = events == null ? null : events.optJSONObject(name);
        return new EventConfig(new JsonMerger(json == null ? new JSONObject() : (JSONObject) JsonMerger.deepCopy(json)), flowFactory);
    }

    private List<FlowEvent> liveEvents() {
        List<FlowEvent> live = new ArrayList<FlowEvent>();
        // Cleared references are removed while collecting, so the weak list does not grow with
        // dropped events.
        for (Iterator<WeakReference<ObrorioEvent>> it = events.iterator(); it.hasNext(); ) {
            ObrorioEvent event = it.next().get();
            if (event == null) {
                it.remove();
            } else {
                live.add(event.flowEvent);
            }
        }
        return live;
    }

    @Override
    public void onConfigChanged(MergedConfig cfg, JSONObject newPartially, JSONObject oldPartially) {
        // Ignored until build finishes, because the parts used below may still be null.
        if (!ready) return;
        // Every section below is read from this one JSON snapshot of the merged config.
        JSONObject merged = cfg.toJson(null);
        JsonMerger json = new JsonMerger(merged);
        // The logger is reconfigured only when "log_level" is present, and it receives a copy of
        // the whole config.
        if (merged.has("log_level")) {
            Logger.applyConfig(new LoggerConfig(json.copy(null)));
        }
        // A missing section defaults to "{}", so each consumer still gets an object.
        Config download = new Config(json.getObject("download", "{}"));
        // Only assets with the "default" strategy are registered.
        Map<String, AssetEntry> registry = new AssetRegistry(json.getObject("assets", "{}")).filterByStrategy("default");
        for (Map.Entry<String, AssetEntry> entry : registry.entrySet()) {
            // the config does not know when an asset was fetched: without this each config change
            // would make every asset look never downloaded
            entry.getValue().setUpdatedOn(assets.getUpdatedOn(entry.getKey()));
        }
        assets.setConfig(registry, download);
        offerFlows.updateConfig(merged, download);
        // Without a "bus" section the bus keeps its previous config.
        if (merged.has("bus")) {
            comBus.updateConfig(session, new BusConfig(merged.optJSONObject("bus")), download);
        }
        // Same update as applyState, without its null checks, since ready guarantees the parts
        // exist.
        urlBuilder.setConfigs(session, Obrorio.state.customState(), Obrorio.state.snapshot());
        engine.setConfig(new com.obrorio.android.webview.Config(cfg.toString()), Obrorio.state.snapshot());
        rewards.setDownloadConfig(download);
        for (ConfigUpdateListener listener : configListeners) {
            // the rewards state writes its completion ids into this section, so they are kept
            listener.onConfigUpdate(cfg.getObject("rewards", "{}"), flowFactory);
        }
        JSONObject eventsJson = merged.optJSONObject("events");
        HashMap<String, EventConfig> configured = new HashMap<String, EventConfig>();
        Set<String> names = new HashSet<String>();
        if (eventsJson != null) {
            for (Iterator<String> it = eventsJson.keys(); it.hasNext(); ) {
                String name = it.next();
                names.add(name);
                configured.put(name, eventConfig(name, eventsJson));
            }
        }
        // Replaced even when "events" is absent, which leaves the set empty.
        eventNames = Collections.unmodifiableSet(names);
        for (FlowEvent event : liveEvents()) {
            // Every live event gets a freshly built config, including one whose name the config
            // lacks, which then gets an empty config.
            event.setConfig(eventConfig(event.getEventName(), eventsJson));
        }
        // The offers API receives configs only for the names present in "events".
        offersApi.updateEvents(configured);
        errorDialogStrings.setSource(new ErrorDialogConfig(json.getObject("error_dialog", "{}")));
    }

    // ConfigSource
    @Override
    public void addListener(ConfigUpdateListener listener) {
        configListeners.add(listener);
    }

    // FlowEngine.Listener: the brain may change the config and name the events to recalculate
    @Override
    public void onFlowUpdate(JSONObject configJson, List dirtyEvents) {
        if (configJson != null) {
            // Config from the brain is merged into the merged config; events are then invalidated
            // only by name.
            configuration.getMergedConfig().update(configJson);
        }
        for (FlowEvent event : liveEvents()) {
            // An event is invalidated only when its name appears in dirtyEvents.
            if (dirtyEvents.contains(event.getEventName())) event.invalidate("brain: dirty");
        }
    }

    @Override
    public void onFlowReset() {
        for (FlowEvent event : liveEvents()) {
            event.invalidate("brain reloaded");
        }
    }

    // FlowEvent.EventCallback: runs on the dispatcher thread
    private static ObrorioEvent owner(FlowEvent event) {
        // The cast requires the event's owner to be an ObrorioEvent.
        return (ObrorioEvent) event.getOwner();
    }

    @Override
    public void forward(final FlowEvent flowEvent, final String activityTag) {
        // The listener is read when the post runs, so one set in between is used; with none set
        // the call is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Obrorio.EventListener l = Obrorio.eventListener;
                if (l != null) l.openFlow(owner(flowEvent), activityTag);
            }
        });
    }

    @Override
    public void onFlowFinished(final FlowEvent flowEvent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Obrorio.EventListener l = Obrorio.eventListener;
                if (l != null) l.onClosed(owner(flowEvent));
            }
        });
    }

    @Override
    public boolean shouldOpen(FlowEvent flowEvent) {
        // Answered synchronously on the calling thread; with no listener set, flows are allowed to
        // open.
        Obrorio.EventListener l = Obrorio.eventListener;
        return l == null || l.shouldOpen(owner(flowEvent));
    }

    @Override
    public void onUnavailable(final FlowEvent flowEvent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Obrorio.EventListener l = Obrorio.eventListener;
                if (l != null) l.onUnavailable(owner(flowEvent));
            }
        });
    }

    // RewardsManager.Listener (main thread)
    @Override
    public void onStatusChanged(String eventName, int newStatus) {
        // Status changes are only logged, not passed to the app.
        log.debug("rewards status " + eventName + " " + newStatus);
    }

    @Override
    public void onUpdate() {
        // Any rewards update is reported to the app as a reward being available.
        onRewardAvailable();
    }

    // Obrorio.RewardsListener and a HyprMX offer's reward (main thread): passed on to the app's listener
    @Override
    public void onReward(String rewardId, int amount) {
        Obrorio.RewardsListener l = Obrorio.rewardsListener;
        // With no rewards listener set, the reward is dropped.
        if (l != null) l.onReward(rewardId, amount);
    }

    @Override
    public void onRewardAvailable() {
        Obrorio.RewardsListener l = Obrorio.rewardsListener;
        if (l != null) l.onRewardAvailable();
    }

    // FlowAvailability.ActivityProvider
    @Override
    public Activity getActivity() {
        // The activity from the latest start call; null before any start.
        return activity;
    }
}
