/*
 * Supplies the texts of the web view error dialog, preferring configured overrides and falling
 * back to built-in defaults. Both tables are static and shared. The constructor refills the
 * defaults, and setSource rebuilds the overrides from an ErrorDialogConfig, so get reads whatever
 * the latest instance loaded.
 */
package com.obrorio.android.webview;

import android.util.Base64;

import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class ErrorDialogStrings {
    private static String TITLE_KEY = "webViewErrorDialogTitle";
    private static String QUESTION_KEY = "webViewErrorDialogQuestion";
    private static String RELOAD_KEY = "webViewErrorDialogReload";
    private static String CLOSE_KEY = "webViewErrorDialogClose";

    private static HashMap DEFAULTS;
    private Logger logger = Logger.root().child(this);
    private static HashMap OVERRIDES;

    private ErrorDialogConfig source;

    public static String get(String name) {
        // An override that is null, because its configured value was empty, falls through to the
        // default.
        if (OVERRIDES != null && OVERRIDES.get(name) != null) {
            return (String) OVERRIDES.get(name);
        }
        return (String) DEFAULTS.get(name);
    }

    private void loadOverrides() {
        // A null source leaves any earlier overrides in place.
        if (source != null) {
            OVERRIDES = new HashMap<>();
            // The config keys 1 to 4 hold the title, question, reload and close texts in that
            // order.
            OVERRIDES.put(TITLE_KEY, decode(source.json.getString("1", "")));
            OVERRIDES.put(QUESTION_KEY, decode(source.json.getString("2", "")));
            OVERRIDES.put(RELOAD_KEY, decode(source.json.getString("3", "")));
            OVERRIDES.put(CLOSE_KEY, decode(source.json.getString("4", "")));
        }
    }

    // Configured texts are Base64-encoded UTF-8; an empty value means "use the default"
    private String decode(String raw) {
        if (raw.isEmpty()) {
            return null;
        }
        String decoded = "";
        try {
            byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
            try {
                decoded = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error(e.getMessage());
                logger.logStackTrace(e);
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
            logger.logStackTrace(e);
            return "";
        }
    }

    private static void resetDefaults() {
        DEFAULTS = new HashMap();
        DEFAULTS.put(TITLE_KEY, "There seems to be a problem with your internet connection.");
        DEFAULTS.put(QUESTION_KEY, "Would you like to try to reload the page?");
        DEFAULTS.put(RELOAD_KEY, "Reload");
        DEFAULTS.put(CLOSE_KEY, "Close");
    }

    public ErrorDialogStrings() {
        // Each new instance refills the shared defaults, so get relies on at least one instance
        // having been built.
        resetDefaults();
    }

    public final void setSource(ErrorDialogConfig source) {
        Dispatcher.getInstance().checkThread();
        this.source = source;
        loadOverrides();
    }
}
