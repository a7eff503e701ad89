/*
 * Holds the log level inside the JSON that BaseConfig wraps and turns it into an Android priority
 * for Logger.applyConfig. The level may be stored as a number or as a name such as w or warning.
 */
package com.obrorio.android.logging;

import android.util.Log;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoggerConfig extends BaseConfig {
    private static final String LOG_LEVEL_KEY = "log_level";
    private static JSONObject DEFAULTS;

    static {
        JSONObject defaults = new JSONObject();
        try {
            defaults.put(LOG_LEVEL_KEY, new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private HashMap levelsByName = new HashMap();

    public LoggerConfig(JsonInterface data) {
        super(data);
        // Names map to Android priorities; several spellings share one priority, and all keys are
        // lowercase.
        levelsByName.put("v", Log.VERBOSE);
        levelsByName.put("verbose", Log.VERBOSE);
        levelsByName.put("d", Log.DEBUG);
        levelsByName.put("debug", Log.DEBUG);
        levelsByName.put("i", Log.INFO);
        levelsByName.put("info", Log.INFO);
        levelsByName.put("w", Log.WARN);
        levelsByName.put("warn", Log.WARN);
        levelsByName.put("warning", Log.WARN);
        levelsByName.put("e", Log.ERROR);
        levelsByName.put("err", Log.ERROR);
        levelsByName.put("error", Log.ERROR);
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    /**
     * True when either override object carries the level key at all, whatever its value.
     */
    public static boolean hasLogLevel(JSONObject localOverride, JSONObject remoteOverride) {
        return localOverride.has(LOG_LEVEL_KEY) || remoteOverride.has(LOG_LEVEL_KEY);
    }

    private LoggerConfig copy() {
        return new LoggerConfig(this.json.copy(null));
    }

    public final void setLevel(int level) {
        this.json.putInt(LOG_LEVEL_KEY, level);
    }

    public final int getLevel() {
        // A stored number is returned as is; otherwise the name is looked up, and a missing or
        // unknown name gives VERBOSE, so warning gives WARN while an absent key reads as verbose.
        Integer level = this.json.getInt(LOG_LEVEL_KEY, null);
        if (level == null) {
            String levelName = this.json.getString(LOG_LEVEL_KEY, "verbose");
            Integer defaultLevel = (Integer) levelsByName.get(levelName);
            return defaultLevel != null ? defaultLevel : Log.VERBOSE;
        }
        return level;
    }
}
