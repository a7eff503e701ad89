/*
 * Keeps the latest flow calculation for one named event and links the flow engine, the flow runner
 * and the app's status listener. updateCurrentFlow asks the engine for a result and turns it into
 * one FlowConfig or a list of offer configs. It then reports HAS_OFFERS or NO_OFFERS and schedules
 * the next recalculation after the ttl plus the auto-update delay. fire, fireImpression,
 * invalidate and the flow-navigation methods post tasks to the shared dispatcher. Status callbacks
 * are posted to the main looper, and the owner is held weakly, so an owner that has been collected
 * stops delivery.
 */
package com.obrorio.android.event;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.ObrorioEventStatusChangeListener;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.flow.Flow;
import com.obrorio.android.flow.FlowAvailability;
import com.obrorio.android.flow.FlowConfig;
import com.obrorio.android.flow.ManagedFlow;
import com.obrorio.android.flow.PrerenderFlow;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.webview.FlowEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the current calculation results for an event and handles
 * integration with the partner app code (like setting the status listener).
 */

public class FlowEvent {

    private FlowEngine brain;

    /**
     * Held weakly; once the owner is gone, notifyStatusChanged drops the status listener.
     */
    private WeakReference owner;

    /**
     * Marks a failed calculation and is compared by identity. isAvailable reports false for it,
     * and its 10-second ttl makes updateIfNeeded recalculate again once that time has passed.
     */
    private static final FlowConfig EMPTY_FLOW_CONFIG = new FlowConfig(null);

    static {
        EMPTY_FLOW_CONFIG.json.putInt("ttl", 10);
    }

    /**
     * Null forces a recalculation on the next updateIfNeeded; it is reset each time the engine is
     * asked.
     */
    private Date lastUpdated;

    private String eventName;

    private String displayName;

    /**
     * Last flow built by createCurrentFlow; if it is a ManagedFlow, it is released before a new
     * one replaces it.
     */
    private Flow flowRunner;
    UrlBuilder impressionUrlBuilder;
    FlowAvailability flowAvailability;
    EventCallback callback;

    FlowEvent rewardEvent;

    /**
     * Set by FireTask for pre-render events; it lets an unchanged engine result rebuild the flow
     * runner once.
     */
    boolean preRenderPending = false;


    private int retryCount;


    /**
     * String form of the last engine result; an equal result skips rebuilding configs and sending
     * a status.
     */
    private String lastJson = null;
    /**
     * Offer configs from native_api_offers, with flowIndex selecting the current one; changes go
     * through methods that hold this object's lock.
     */
    private ArrayList flowList = new ArrayList();
    private int flowIndex = 0;

    /**
     * Null until the first notification; setOnStatusChangeListener replays it to a new listener.
     */
    TPEventStatus status = null;

    /**
     * Serialized config passed to the engine; it stays "{}" until init receives a non-null config.
     */
    private String configJson = "{}";

    boolean rewardShown = false;

    protected FlowConfig currentFlow;

    private TouchpointInfo touchpointInfo;
    ObrorioEventStatusChangeListener statusListener;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Logger log;

    protected EventConfig eventConfig;

    public FlowEvent(String eventName, EventCallback callback) {
        this.eventName = eventName;
        this.displayName = eventName;
        this.callback = callback;

        this.log = Logger.root().createChild("Event[" + displayName + ":" + this + "]");

        log.info("created event " + displayName);
    }

    protected static Dispatcher getScheduler() {
        return Dispatcher.getInstance();
    }

    public interface EventCallback {
        void forward (FlowEvent flowEvent, String activityTag);
        void onFlowFinished (FlowEvent flowEvent);
        boolean shouldOpen(FlowEvent flowEvent);
        void onUnavailable (FlowEvent flowEvent);
    }

    /**
     * Any status other than HAS_OFFERS empties the offer list, so getTouchpointInfo falls back to
     * the cached touchpoint and navigation returns 0. When the owner is gone the listener is
     * cleared, and the posted StatusNotifier then logs a failure instead of delivering.
     */
    private void notifyStatusChanged(TPEventStatus status) {
        log.info("callStatusChangedCallback " + status.toString());
        if (getOwner() == null) {
            log.info("parent is null");
            clearStatusListener("parent null in callStatusChangedCallback");
        }

        if (status != TPEventStatus.HAS_OFFERS) {
            clearFlowList();
        }

        mainHandler.post(new StatusNotifier(this, status));
        this.status = status;
    }

    /**
     * Orders the main flow and the reward event's flow by reward mode. Before puts the reward
     * first, After puts it last and Replace uses it alone. Unknown, NoRewards or a reward event
     * that is not available leave only the main flow. Without a reward event, the main flow runs
     * alone, with a warning unless this event is itself a RewardEvent.
     */
    Flow[] buildFlowSequence(Flow flow) {
        getScheduler().checkThread();

        if (rewardEvent != null) {
            log.logValue("rewardMode", eventConfig.getRewardMode());
            switch (eventConfig.getRewardMode()) {

                case Unknown:
                case NoRewards:
                    return new Flow[] { flow };

                case Before:
                    if (rewardEvent.isAvailable("reward event generateFlowSequence - before")) {
                        return new Flow[]{rewardEvent.createCurrentFlow(), flow};
                    } else {
                        return new Flow[] { flow };
                    }

                case After:
                    if (rewardEvent.isAvailable("reward event generateFlowSequence - after")) {
                        return new Flow[]{flow, rewardEvent.createCurrentFlow()};
                    } else {
                        return new Flow[] { flow };
                    }

                case Replace:
                    if (rewardEvent.isAvailable("reward event generateFlowSequence - replace")) {
                        return new Flow[]{rewardEvent.createCurrentFlow()};
                    } else {
                        return new Flow[] {flow};
                    }

                default: {
                    log.warn("unknown reward mode " + eventConfig.getRewardMode());
                    return new Flow[] { flow };
                }
            }
        } else {
            if (this instanceof RewardEvent) {
                return new Flow[]{flow};
            } else {
                log.warn("unexpected behavior: no reward event");
                return new Flow[]{flow};
            }
        }
    }

    /**
     * Asks the engine for this event's flow, updates the current config and status, then posts a
     * delayed RecalculateTask. The one exception is the no-config path, which returns before
     * scheduling anything.
     */
    final void updateCurrentFlow(String message) {
        getScheduler().checkThread();

        log.info("updateCurrentFlow - " + message);

        // if no config exists - there is no flow
        if (eventConfig == null) {
            log.info("no config provided, no flow factory, skip");
            setCurrentFlowConfig(null);
            notifyStatusChanged(TPEventStatus.NO_OFFERS);
            return;
        }

        int statusDelay = eventConfig.getAutoUpdateDelay();
        JSONObject result = brain.calculateCurrentFlow(eventName, configJson);
        log.info("the brain returned the result");
        log.logValue("result", result);
        lastUpdated = new Date();

        // A result that carries an "error" key is handled exactly like no result.
        if (result != null && result.has("error")) {
            log.info("error: " + result.optString("error"));
            result = null;
        }

        // Used as the reschedule delay in milliseconds when the result failed or did not change; a
        // new result replaces it with its ttl in milliseconds.
        int retryDelay = 120000;
        //no current flow, this event not available
        if ( result == null) {
            log.info("some error, no current flow, not available");
            // The sentinel is stored rather than null so that updateIfNeeded still has a ttl and
            // tries again after 10 seconds.
            setCurrentFlowConfig(EMPTY_FLOW_CONFIG);
            notifyStatusChanged(TPEventStatus.NO_OFFERS);
            // Clearing this makes the next good result count as new, even if it equals the one
            // seen before the failure.
            lastJson = null;
        } else {
            String newJson = result.toString();

            if (!newJson.equals(lastJson)) {
                clearFlowList();
                JSONArray offers = result.optJSONArray("native_api_offers");
                FlowConfig flowConfig = null;
                // With a non-empty native_api_offers array, each offer becomes a config and the
                // first one is current; otherwise the whole result becomes a single config.
                if (offers != null && offers.length() > 0) {
                    for (int i = 0; i < offers.length(); ++i) {
                        JSONObject offer = offers.optJSONObject(i);
                        flowList.add(eventConfig.getFlowFactory().createConfig(new JsonMerger(offer)));
                    }

                    flowConfig = (FlowConfig) flowList.get(0);
                } else {
                    flowConfig = eventConfig.getFlowFactory().createConfig(new JsonMerger(result));
                }

                setCurrentFlowConfig(flowConfig);
                retryDelay = flowConfig.getTtl() * 1000;
                notifyStatusChanged(TPEventStatus.HAS_OFFERS);
                lastJson = newJson;
            } else if (preRenderPending) {
                setCurrentFlowConfig(currentFlow);
            }
            preRenderPending = false;
        }

        // Example: a new result with ttl 30 and the default 2000 ms delay reschedules after 32000
        // ms, while a failed result reschedules after 122000 ms.
        getScheduler().postDelayed(new RecalculateTask(this), retryDelay + statusDelay);
    }

    private synchronized void clearFlowList() {
        flowList.clear();
        flowIndex = 0;
    }

    public final void setOnStatusChangeListener(ObrorioEventStatusChangeListener onStatusChangeListener) {
        log.logValue("setOnStatusChangeListener", onStatusChangeListener);

        // A known status is replayed to the new listener at once. Otherwise a recalculation is
        // scheduled to produce one.
        statusListener = onStatusChangeListener;
        if (status != null) {
            notifyStatusChanged(status);
        } else {
            getScheduler().post(new FirstStatusTask(this));
        }
    }

    public final void setConfig(EventConfig config) {
        getScheduler().checkThread();

        log.info("set config");
        if (config == null) {
            log.info("nothing to do, keep " + this.eventConfig);
            return;
        }
        if (config.equals(this.eventConfig)) {
            log.info("nothing to do(2), keep " + this.eventConfig);
            return;
        }

        // Stores a new EventConfig built by copy() instead of the caller's instance. invalidate
        // then posts a recalculation only if a status listener is already set.
        this.eventConfig = config.copy();
        invalidate("setConfig");
    }

    /**
     * Besides storing the config, it rebuilds touchpointInfo under the same lock getTouchpointInfo
     * uses. For pre-render events it also builds the flow runner at once, checking for
     * PrerenderFlow, flagged to pre-render, before ManagedFlow, flagged not to.
     */
    protected final void setCurrentFlowConfig(FlowConfig currentFlowConfig) {
        getScheduler().checkThread();
        this.currentFlow = currentFlowConfig;
        log.info("setCurrentFlowConfig");

        synchronized (this) {
            // Null, the failure sentinel and a config without touchpoint data all leave no
            // touchpoint info.
            if (currentFlowConfig == null || currentFlowConfig == EMPTY_FLOW_CONFIG ||
                    currentFlowConfig.getTouchpointData() == null) {
                touchpointInfo = null;
            } else {
                touchpointInfo = new TouchpointInfo(currentFlowConfig.getTouchpointData());
            }
            if (touchpointInfo != null) {
                log.info("updating touchpointInfo " + touchpointInfo.getMap());
            }
        }

        if (eventConfig != null && eventConfig.isPreRender()) {
            flowRunner = createCurrentFlow();
            if (flowRunner instanceof PrerenderFlow) {
                PrerenderFlow prerenderFlow = (PrerenderFlow) flowRunner;
                prerenderFlow.setPreRender(true);
            } else if (flowRunner instanceof ManagedFlow) {
                ManagedFlow managedFlow = (ManagedFlow) flowRunner;
                managedFlow.setPreRender(false);
            }
        }
    }

    public final void setOwner(Object owner) {
        this.owner = new WeakReference(owner);
    }

    /**
     * Clearing lastUpdated makes the next updateIfNeeded recalculate. A delayed InvalidationTask
     * is posted only when both a config and a status listener exist.
     */
    public final void invalidate(String message) {
        log.info("invalidate: " + message);
        lastUpdated = null;
        if (eventConfig != null && statusListener != null) {
            int delay = eventConfig.getAutoUpdateDelay();
            getScheduler().postDelayed(new InvalidationTask(this), delay);
        }
    }

    /**
     * Checks the dispatcher thread, then stores the engine, URL builder and runner. When a manager
     * is given, it creates the subordinate reward event before applying the config through
     * setConfig.
     */
    public final void init(JSONObject config, FlowEngine brain,
                UrlBuilder impressionUrlBuilder,
                FlowAvailability flowAvailability,
                EventConfig eventConfig,
                RewardsManager manager) {

        getScheduler().checkThread();

        log.logValue("init", eventName);


        if (config != null) {
            // The logger is recreated under the event name only when a config is given.
            this.log = Logger.root().createChild("Event[" + eventName + ":" + this + "]");
            configJson = config.toString();
        }

        this.brain = brain;
        this.impressionUrlBuilder = impressionUrlBuilder;
        this.flowAvailability = flowAvailability;

        if (manager != null) {
            rewardEvent = manager.createSubordinateEvent(eventName, config, brain, callback);
        }

        setConfig(eventConfig);
    }

    public final String getEventName() {
        return eventName;
    }

    /**
     * May recalculate first through updateIfNeeded. The result is true only when the runner
     * reports Available and the current config is neither null nor the failure sentinel.
     */
    public final boolean isAvailable(String message) {
        log.info("isAvailable: " + message);
        getScheduler().checkThread();

        updateIfNeeded();

        boolean flowRunnerCheck = flowAvailability != null && flowAvailability.getState() == FlowAvailability.AvailabilityState.Available;
        boolean currentFlowCheck = currentFlow != null;
        boolean flowAvailableCheck = (currentFlow != EMPTY_FLOW_CONFIG);


        boolean result = flowRunnerCheck && currentFlowCheck && flowAvailableCheck;

        log.info("isAvailable " + (result ? "YES" : "NO"));

        if (!result) {
            log.logValue("flowRunnerCheck", flowRunnerCheck);
            log.logValue("currentFlowCheck", currentFlowCheck);
            log.logValue("flowAvailableCheck", flowAvailableCheck);
        }

        return result;
    }

    public final String getConfigJson() {
        return configJson;
    }

    public final void forwardToCallback(String activityTag) {
        callback.forward(this, activityTag);
    }

    /**
     * Recalculates the current flow when it was never calculated
     * or when its ttl has expired.
     */
    protected final void updateIfNeeded() {
        getScheduler().checkThread();
        log.info("updateIfNeeded");
        if (lastUpdated == null) {
            updateCurrentFlow("updateIfNeeded - recalculate");
        } else if (currentFlow != null) {
            int ttl = currentFlow.getTtl();
            long currentTime = (new Date()).getTime();
            // ttl is in seconds: for a calculation at time T ms with ttl 10, the flow counts as
            // expired once the time passes T + 10000.
            long expireTime = (lastUpdated.getTime() + ttl * 1000);
            if (currentTime > expireTime) {
                updateCurrentFlow("updateIfNeeded - expired, recalculate - "
                        + DateUtils.getRelativeTimeSpanString(currentTime * 1000, expireTime * 1000, 0) + " ttl " + ttl);
            }
        } else {
            // A null currentFlow after a calculation, which happens when no config was set, is not
            // recalculated here.
            log.info("updateIfNeeded - already calculated and has no flow");
        }
    }

    public final void clearStatusListener(String info) {
        log.debug("clearOnStatusChangeListener " + info);
        statusListener = null;
    }

    public final void fire() {
        log.info("Event.fire! - " + displayName + (touchpointInfo != null ? " touchpointInfo " + touchpointInfo.getMap() : " no tpinfo"));

        // The same event is both the fired event and the requester; every decision is made later,
        // inside FireTask on the dispatcher.
        getScheduler().post(new FireTask(this, this));
    }

    protected Flow createCurrentFlow() {
        getScheduler().checkThread();
        log.info("createCurrentFlow");
        // The previous ManagedFlow is released first, even when no new flow can be built and null
        // is returned.
        if (flowRunner != null && flowRunner instanceof ManagedFlow) {
            ((ManagedFlow)flowRunner).release();
        }

        if (eventConfig == null) {
            log.info("no config");
            return null;
        }
        if (currentFlow == null || currentFlow == EMPTY_FLOW_CONFIG) {
            log.info("no current flow");
            return null;
        }

        flowRunner = eventConfig.getFlowFactory().createFlow(currentFlow, flowAvailability, this);
        return flowRunner;
    }

    public final synchronized TouchpointInfo getTouchpointInfo() {

        log.info("touchpointInfo " + (touchpointInfo != null ? " touchpointInfo " + touchpointInfo.getMap() : "no tpinfo"));

        // With offers, the touchpoint comes from the selected offer and is rebuilt on each call;
        // otherwise the value cached by setCurrentFlowConfig is returned.
        if (flowList.size() > 0) {
            if (((FlowConfig)flowList.get(flowIndex)).getTouchpointData() == null) {
                return null;
            } else {
                return new TouchpointInfo(((FlowConfig)flowList.get(flowIndex)).getTouchpointData());
            }
        } else {
            return touchpointInfo;
        }
    }

    /**
     * Fires the impression of the current flow in the background.
     */
    public final void fireImpression() {
        getScheduler().post(new ImpressionRunnable(this));
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final Object getOwner() {
        return owner == null ? null : owner.get();
    }

    public final synchronized int nextFlow() {
        // With no offers there is nothing to switch to, so 0 is returned and no task is posted.
        if (flowList.size() == 0) {
            return 0;
        }
        // Wraps around: with 3 offers the index goes 0, 1, 2 and back to 0.
        flowIndex = (flowIndex == flowList.size() - 1 ? 0 : flowIndex + 1);
        final FlowConfig flowConfig = (FlowConfig)flowList.get(flowIndex);
        getScheduler().post(new NextFlowTask(this, flowConfig));
        return flowIndex;
    }

    public final synchronized int previousFlow() {
        if (flowList.size() == 0) {
            return 0;
        }
        // Wraps backwards: from 0 with 3 offers, 3 - 1 gives 2.
        flowIndex = (flowIndex == 0 ? flowList.size() : flowIndex) - 1;
        final FlowConfig flowConfig = (FlowConfig)flowList.get(flowIndex);
        getScheduler().post(new PreviousFlowTask(this, flowConfig));
        return flowIndex;
    }

    public final int getFlowIndex() {
        return flowIndex;
    }

    public final int getFlowCount() {
        if (currentFlow == null) {
            return 0;
        }
        // A single-config result with no offer list still counts as one flow; only a null config
        // gives 0.
        return Math.max(flowList.size(), 1);
    }

}
