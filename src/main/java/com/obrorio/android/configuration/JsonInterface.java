package com.obrorio.android.configuration;

import java.util.Set;

import org.json.JSONObject;

/**
 * Typed access to one JSON object. Getters return the default when the key is missing or holds a
 * value of another type; a null value given to a put method removes the key.
 */
public interface JsonInterface {
    Set<String> keys();

    boolean has(String key);

    /**
     * Returns the live child object under key. When the key is absent, defaultJson is parsed and
     * attached under it.
     */
    JsonInterface getObject(String key, String defaultJson);

    String getString(String key, String defaultValue);

    Integer getInt(String key, Integer defaultValue);

    Long getLong(String key, Long defaultValue);

    Boolean getBoolean(String key, Boolean defaultValue);

    void putString(String key, String value);

    void putInt(String key, Integer value);

    void putLong(String key, Long value);

    void putBoolean(String key, Boolean value);

    void remove(String key);

    /**
     * Adds value to the array under key, creating the array when needed.
     */
    void append(String key, Object value);

    /**
     * A deep copy, with the keys of overlay (when not null) put over it.
     */
    JsonInterface copy(JSONObject overlay);

    /**
     * Same as copy, as a plain JSONObject.
     */
    JSONObject toJson(JSONObject overlay);

    /**
     * The "type" value of the object, or null.
     */
    String getType();
}
