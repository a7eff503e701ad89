/*
 * Parses JSON text for tests and rethrows the checked parse exception as IllegalArgumentException.
 */
package com.obrorio.android.configuration;

import org.json.JSONObject;

final class Json {
    static JSONObject of(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
