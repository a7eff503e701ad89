/*
 * Fills the configuration's scope array from its saver's storage, then asks the configuration to
 * rebuild the merged view from those scopes.
 */
package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * Loads every saved scope from storage, then rebuilds the merged config.
 */
final class RestoreStateTask implements Runnable {
    private final Configuration configuration;

    RestoreStateTask(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void run() {
        for (Configuration.Scope scope : Configuration.Scope.values()) {
            try {
                JSONObject json = configuration.saver.getStorage().get(scope);
                // A scope with nothing stored keeps the JSON it already had.
                if (json != null) {
                    configuration.scopes[scope.getIndex()] = json;
                }
            } catch (Exception e) {
                configuration.logger.logException(e);
            }
        }
        configuration.regenerateMergedConfig();
    }
}
