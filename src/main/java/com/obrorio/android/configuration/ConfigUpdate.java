package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * A bus message that carries a whole scope; the message id is the scope's wire name.
 */
final class ConfigUpdate {
    private final String id;
    final JSONObject msg;

    ConfigUpdate(String id, JSONObject msg) {
        this.id = id;
        this.msg = msg;
    }

    Configuration.Scope getScope() {
        return Configuration.Scope.first(id);
    }
}
