package com.obrorio.android.session;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's custom key/value parameters, sent with URLs that ask for CustomParams.
 */
public final class CustomState {
    private final Map<String, String> values;

    public CustomState(Map<String, String> values) {
        this.values = new LinkedHashMap<String, String>(values);
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
