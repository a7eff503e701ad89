/*
 * Posted by onDownloaded. It writes the stream to storage, stamps the asset's update time,
 * notifies listeners, then schedules the next download.
 */
package com.obrorio.android.assets;

import com.obrorio.android.util.Utils;

import java.io.InputStream;

final class StoreDownloadTask implements Runnable {
    private AssetsManager manager;
    private String assetName;
    private InputStream input;

    StoreDownloadTask(AssetsManager manager, String assetName, InputStream input) {
        this.manager = manager;
        this.assetName = assetName;
        this.input = input;
    }

    @Override
    public void run() {
        try {
            manager.log.debug("on worker result - " + this.assetName);

            manager.storage.write(this.assetName, this.input);

            // Only an asset still in the current map gets its timestamp, but the file is written
            // and listeners are notified either way.
            if (manager.assets.get(this.assetName) != null) {
                ((AssetEntry) manager.assets.get(this.assetName)).setUpdatedOn(Utils.currentTimeSeconds());
            }

            manager.notifyListeners(this.assetName);

            manager.scheduleNextDownload();
        } finally {
            // Closes the stream even when the write throws.
            Utils.closeQuietly(this.input);
        }
    }
}
