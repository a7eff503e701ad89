package com.obrorio.android.rewards;

import com.obrorio.android.flow.FlowAvailability;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.webview.FlowEngine;

import org.json.JSONObject;

/**
 * The reward flow attached to an ordinary event; uid is that event's name.
 */
final class SubordinateRewardEvent extends RewardEvent {
    SubordinateRewardEvent(String uid, JSONObject data, FlowEngine engine, RewardsState state, EventCallback callback,
                           UrlBuilder urlBuilder, FlowAvailability availability) {
        super(callback);
        init(data, engine, urlBuilder, availability, state, null);
    }
}
