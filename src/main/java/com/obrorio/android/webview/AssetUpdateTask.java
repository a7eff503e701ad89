/*
 * Reloads the event handler script on the dispatcher: reads the asset bytes, stops when they equal
 * the current script, else stores them and rebuilds the WebView under the engine lock.
 */
package com.obrorio.android.webview;

import java.util.Arrays;

final class AssetUpdateTask implements Runnable {
    private FlowEngine owner;
    AssetUpdateTask(FlowEngine owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        byte[] assetBytes = owner.assetsManager.readAsset("event_handler_js");
        owner.logger.debug("on asset updated");

        // A null read keeps the old script, and the WebView is still rebuilt whenever a script is
        // held.
        if (assetBytes != null) {
            if (Arrays.equals(assetBytes, owner.scriptBytes)) {
                owner.logger.debug("Same brain, skip");
                return;
            }

            owner.scriptBytes = assetBytes;
        }

        // webview must be created again here
        synchronized (owner) {
            if (owner.scriptBytes != null) {
                owner.initWebViewSafely();
            }
        }
    }
}
