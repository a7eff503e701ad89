package com.obrorio.android.flow;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;

import org.json.JSONObject;

/**
 * One flow as the brain or the config describes it: "ttl" (seconds the result stays valid,
 * default 300), "url" (spec of the page shown), "impression" (spec of the impression pixel),
 * "touchpoint" (flat object handed to the app), "subflows" (offers) and "is_available".
 */
public final class FlowConfig extends BaseConfig {
    public FlowConfig(JsonInterface json) {
        super(json);
    }

    public int getTtl() {
        return json.getInt("ttl", 300);
    }

    public JSONObject getTouchpointData() {
        return json.has("touchpoint") ? json.getObject("touchpoint", "{}").toJson(null) : null;
    }

    public UrlConfig getImpressionConfig() {
        return json.has("impression") ? new UrlConfig(json.getObject("impression", "{}")) : null;
    }

    public UrlConfig getUrlConfig() {
        return json.has("url") ? new UrlConfig(json.getObject("url", "{}")) : null;
    }

    public void setSubflows(JSONObject subflows) {
        json.remove("subflows");
        json.getObject("subflows", subflows.toString());
    }

    public void clearSubflows() {
        json.remove("subflows");
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
