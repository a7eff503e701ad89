/*
 * Turns the offers asset into an offers scope of the configuration, attaching each flow's subflows
 * under the events that use that flow. Asset updates arrive through onAssetUpdated and fill
 * offers, while updateEvents supplies copied event configs. rebuildScope does nothing while either
 * of these is null, so it first runs when the later of the two arrives. It builds an events, flows
 * and subflows tree and hands it to Configuration.resetScope, skipping the call when the tree's
 * text matches the last one set. The constructor and the asset callback call the dispatcher's
 * thread check first.
 */
package com.obrorio.android.offers;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.flow.FlowConfig;
import com.obrorio.android.logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class OffersApi implements AssetsManager.AssetListener {
    private static final String OFFERS_API_KEY = "offers_api";

    private Logger logger = Logger.root().child(this);

    private JSONObject offers;
    private long updatedOn = -1;
    private AssetsManager assets;
    private Configuration configuration;
    private HashMap events;
    private String lastScope;

    public OffersApi(Configuration configuration, AssetsManager assets) {
        // Loads the currently stored asset at once instead of waiting for the first update.
        Dispatcher.getInstance().checkThread();
        this.configuration = configuration;
        this.assets = assets;
        this.logger.debug("created");
        this.assets.subscribe(OFFERS_API_KEY, this);
        this.onAssetUpdated(OFFERS_API_KEY);
    }

    public final void updateEvents(HashMap map) {
        // Each event config is copied, so the subflow changes made below touch only these copies,
        // not the caller's map.
        this.events = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            this.events.put(entry.getKey(), ((EventConfig) entry.getValue()).copy());
        }
        sync();
    }

    private void sync() {
        if (this.events != null && this.offers != null) {
            this.logger.debug("syncWithConfig");
            for (Map.Entry entry : (Set<Map.Entry>) this.events.entrySet()) {
                EventConfig config = (EventConfig) entry.getValue();
                // Flows with an offers entry get it as their subflows; flows missing from the
                // offers have theirs cleared.
                for (String vic : (Set<String>) config.getFlowNames()) {
                    JSONObject subflows = this.offers.optJSONObject(vic);
                    if (subflows != null) {
                        if (config != null && config.getFlow(vic) != null) {
                            FlowConfig flow = config.getFlow(vic);
                            flow.setSubflows(subflows);
                        }
                    } else if (config != null && config.getFlow(vic) != null) {
                        config.getFlow(vic).clearSubflows();
                    }
                }
            }
            rebuildScope();
        }
    }

    @Override
    public final void onAssetUpdated(String assetName) {
        Dispatcher.getInstance().checkThread();
        logger.debug("on updated " + this);
        if (assets.readAsset(assetName) != null) {
            try {
                // Example: an asset {"offers":{"a":{...}}} sets offers to the inner object, keyed
                // by flow name; an asset without offers gives an empty object, so no flow gets
                // subflows.
                JSONObject result = new JSONObject(new String(assets.readAsset(assetName)));
                logger.logValue("offersApiResult(parsed)", result);
                JSONObject subflowData = result.optJSONObject("offers");
                Long lastUpdatedOn = assets.getUpdatedOn(OFFERS_API_KEY);
                updatedOn = lastUpdatedOn == null ? -1 : lastUpdatedOn;
                if (subflowData == null) {
                    logger.debug("no subflows");
                    subflowData = new JSONObject();
                }
                this.offers = subflowData;
            } catch (JSONException exception) {
                logger.error("parsing failed");
                logger.logException(exception);
            }
        } else {
            logger.verbose("empty");
        }

        rebuildScope();
    }

    private void rebuildScope() {
        if (this.events != null && this.offers != null) {
            logger.debug("Rebuilding offers api scope, reset configuration scope");
            try {
                JSONObject topLevelObject = new JSONObject();
                JSONObject eventsObject = new JSONObject();
                topLevelObject.put("events", eventsObject);

                for (String eventName : (Set<String>) this.events.keySet()) {
                    EventConfig config = (EventConfig) this.events.get(eventName);
                    if (config != null) {
                        JSONObject thisEventObject = new JSONObject();
                        JSONObject flowsObject = new JSONObject();

                        eventsObject.put(eventName, thisEventObject);
                        thisEventObject.put("flows", flowsObject);

                        // Every flow's copy has its subflows cleared, and only flows with an
                        // offers entry are written. With offers for flow a but not b, the event
                        // gets flows {a:{subflows:...}} and b is left out. An event with no
                        // matching flows keeps an empty flows object.
                        for (String vic : (Set<String>) config.getFlowNames()) {
                            JSONObject specificOffersConfig = new JSONObject();
                            JSONObject offersSubflows = this.offers.optJSONObject(vic);
                            if (config.getFlow(vic) != null) {
                                config.getFlow(vic).clearSubflows();
                                if (offersSubflows != null) {
                                    this.logger.debug(" * " + eventName + ", vic: " + vic + ", subflows : " + String.valueOf(offersSubflows.names()));
                                    flowsObject.put(vic, specificOffersConfig);
                                    specificOffersConfig.put("subflows", offersSubflows);
                                } else {
                                    this.logger.debug(" * " + eventName + ", vic: " + vic + ", NO SUBFLOWS");
                                }
                            }
                        }

                    }
                }

                // Replaces the whole scope, so flows that have lost their offers disappear from
                // it. An unchanged scope is not set again, since setting it changes the config,
                // which hands the events back here.
                String built = topLevelObject.toString();
                if (built.equals(lastScope)) return;
                lastScope = built;
                this.configuration.resetScope(Configuration.Scope.OFFERS_API_CONFIG, topLevelObject);
            } catch (JSONException e) {
                // A failed put is logged and leaves both the configuration scope and lastScope as
                // they were.
                this.logger.logException(e);
            }
        }
    }
}
