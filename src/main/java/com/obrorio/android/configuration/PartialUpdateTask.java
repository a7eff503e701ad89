package com.obrorio.android.configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the collected partial changes into the SDK scope, where they win over every scope but the
 * user's, then rebuilds the merged config.
 */
final class PartialUpdateTask implements Runnable {
    private final Configuration configuration;

    PartialUpdateTask(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void run() {
        if (configuration.syncPartialChanges == null) {
            return;
        }
        try {
            JSONObject sdk = (JSONObject) JsonMerger.merge(new JSONObject[] {
                    configuration.syncPartialChanges, configuration.scopes[Configuration.Scope.SDK_CONFIG.getIndex()]});
            configuration.syncPartialChanges = null;
            configuration.setScope(Configuration.Scope.SDK_CONFIG, sdk);
            configuration.regenerateMergedConfig();
        } catch (JSONException e) {
            configuration.logger.logException(e);
        }
    }
}
