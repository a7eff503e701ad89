package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * A bus message that tells a scope changed on the server.
 */
final class ConfigMessage {
    private final String id;
    final JSONObject msg;

    ConfigMessage(String id, JSONObject msg) {
        this.id = id;
        this.msg = msg;
    }

    String getMessageId() {
        return id;
    }
}
