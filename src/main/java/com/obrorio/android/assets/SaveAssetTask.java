/*
 * Writes the given bytes to storage. If the asset is in the config, it stamps that entry with the
 * current time in seconds, then notifies the asset's listeners. The write comes before the notify,
 * so a listener such as AssetsCallback reads the new bytes.
 */
package com.obrorio.android.assets;

import com.obrorio.android.util.Utils;

import java.io.ByteArrayInputStream;

/**
 * Stores bytes handed over directly (not downloaded) as the asset, then notifies listeners.
 */
final class SaveAssetTask implements Runnable {
    private final AssetsManager manager;
    private final String assetName;
    private final byte[] bytes;

    SaveAssetTask(AssetsManager manager, String assetName, byte[] bytes) {
        this.manager = manager;
        this.assetName = assetName;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        manager.storage.write(assetName, new ByteArrayInputStream(bytes));
        // An asset missing from the config is still stored and its listeners are still notified;
        // only the stamp is skipped.
        if (manager.assets != null && manager.assets.get(assetName) != null) {
            ((AssetEntry) manager.assets.get(assetName)).setUpdatedOn(Utils.currentTimeSeconds());
        }
        manager.notifyListeners(assetName);
    }
}
