package com.obrorio.android.download;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * Download options: "timeout_ms" (connect timeout, default 30000), "retries" (extra attempts
 * after the first, default 2) and "retry_delay_secs" (default 5). An empty config means "use the
 * caller's default config".
 */
public final class Config extends BaseConfig {
    private static final String[] KEYS = {"timeout_ms", "retries", "retry_delay_secs"};

    public Config(JsonInterface json) {
        super(json);
    }

    public Config copy() {
        return new Config(json.copy(null));
    }

    public void copyFrom(Config other) {
        for (String key : KEYS) {
            json.putInt(key, other.json.getInt(key, null));
        }
    }

    public boolean isEmpty() {
        return json.keys().isEmpty();
    }

    int getTimeoutMs() {
        return json.getInt("timeout_ms", 30000);
    }

    int getRetries() {
        return json.getInt("retries", 2);
    }

    int getRetryDelaySecs() {
        return json.getInt("retry_delay_secs", 5);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
