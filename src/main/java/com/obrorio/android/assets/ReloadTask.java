/*
 * Runnable that setConfig posts to pick and schedule the next due asset download.
 */
package com.obrorio.android.assets;

final class ReloadTask implements Runnable {
    private AssetsManager manager;

    ReloadTask(AssetsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scheduleNextDownload();
    }
}
