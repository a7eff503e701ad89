package com.obrorio.android.assets;

/**
 * Drops the stored asset; when the asset is in the config it is marked never downloaded, so it is
 * fetched again.
 */
final class RemoveAssetTask implements Runnable {
    private final AssetsManager manager;
    private final String assetName;

    RemoveAssetTask(AssetsManager manager, String assetName) {
        this.manager = manager;
        this.assetName = assetName;
    }

    @Override
    public void run() {
        manager.storage.delete(assetName);
        if (manager.assets != null && manager.assets.get(assetName) != null) {
            ((AssetEntry) manager.assets.get(assetName)).setUpdatedOn(null);
            manager.scheduleNextDownload();
        }
    }
}
