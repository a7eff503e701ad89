package com.obrorio.android.configuration;

import org.json.JSONObject;

public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * The text as the content of a JSON string, without the surrounding quotes.
     */
    public static String escape(String text) {
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }
}
