package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * A typed view over a part of the config JSON. A null JsonInterface stands for an empty object.
 * Two configs of the same class are equal when their JSON content is.
 */
public abstract class BaseConfig {
    public final JsonInterface json;

    public BaseConfig(JsonInterface json) {
        this.json = json != null ? json : new JsonMerger(new JSONObject());
    }

    public abstract JSONObject toJson();

    public String getType() {
        return json.getType();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && json.equals(((BaseConfig) o).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }
}
