/*
 * Listener bound to one configuration scope. When its asset updates, it reads the stored bytes,
 * decodes them as UTF-8 JSON and hands the result to resetScope in place of that scope.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.assets.AssetsManager;

import org.json.JSONObject;

/**
 * A downloaded (or pushed) scope asset replaces that scope.
 */
final class AssetsCallback implements AssetsManager.AssetListener {
    private final Configuration configuration;
    private final AssetsManager assetsManager;
    private final Configuration.Scope scope;

    AssetsCallback(Configuration configuration, AssetsManager assetsManager, Configuration.Scope scope) {
        this.configuration = configuration;
        this.assetsManager = assetsManager;
        this.scope = scope;
    }

    @Override
    public void onAssetUpdated(String assetName) {
        byte[] bytes = assetsManager.readAsset(assetName);
        // No stored bytes means there is nothing to apply, and the scope is left as it was.
        if (bytes == null) {
            return;
        }
        // If parsing or resetScope throws, the error is logged and the exception goes no further.
        try {
            configuration.resetScope(scope, new JSONObject(new String(bytes, "UTF-8")));
        } catch (Exception e) {
            configuration.logger.error("bad config asset " + assetName);
            configuration.logger.logException(e);
        }
    }
}
