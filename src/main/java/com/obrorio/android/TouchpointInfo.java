/*
 * Turns the top-level entries of a JSONObject into an ordered map of strings using String.valueOf.
 * Nested objects and arrays therefore become their JSON text, and numbers become their decimal
 * text.
 */
package com.obrorio.android;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The current flow's touchpoint data, as text values.
 */
public final class TouchpointInfo {
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public TouchpointInfo(JSONObject data) {
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            // For example 3 becomes "3", and JSONObject.NULL becomes "null".
            map.put(key, String.valueOf(data.opt(key)));
        }
    }

    public Map<String, String> getMap() {
        // Returns the internal map itself, so changes made by the caller show up in this object.
        return map;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
