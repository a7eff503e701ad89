package com.obrorio.android.messagebus;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.download.Config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message bus config: {"beacon":{"endpoints":["host:port"],"ping_freq_secs":30},
 * "msgstore":{"endpoints":["host:port[:scheme]"],"delayed_download_secs":{"<s>":secs},"download":{...}}}.
 * The id of the last received message is kept beside the JSON, so it does not count in equals.
 */
public final class BusConfig extends BaseConfig {
    private long lastId;

    public BusConfig(JSONObject json) {
        super(new JsonMerger(json));
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    /**
     * The sections are copies: defaults their readers attach do not change this config, which
     * would make it differ from the next one and restart the bus from last id 0.
     */
    public BeaconConfig getBeaconConfig() {
        return new BeaconConfig(json.getObject("beacon", "{}").copy(null));
    }

    public DelayConfig getDelayConfig() {
        return new DelayConfig(json.getObject("msgstore", "{}").copy(null));
    }

    @Override
    public JSONObject toJson() {
        return json.toJson(null);
    }

    static String[] endpoints(JsonInterface json) {
        JSONArray list = json.toJson(null).optJSONArray("endpoints");
        String[] result = new String[list == null ? 0 : list.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.optString(i);
        }
        return result;
    }

    public static final class BeaconConfig extends BaseConfig {
        BeaconConfig(JsonInterface json) {
            super(json);
        }

        public String[] getEndpoints() {
            return endpoints(json);
        }

        @Override
        public JSONObject toJson() {
            return null;
        }
    }

    public static final class DelayConfig extends BaseConfig {
        DelayConfig(JsonInterface json) {
            super(json);
        }

        public String[] getEndpoints() {
            return endpoints(json);
        }

        public Config getDownloaderConfig() {
            return new Config(json.getObject("download", "{}"));
        }

        @Override
        public JSONObject toJson() {
            return null;
        }
    }
}
