/*
 * Runs on the dispatcher thread and walks the manager's assets, deleting the stored file of each
 * asset whose updatedOn plus expirationTtl has passed. It then reschedules itself through
 * scheduleCleanup, so the cycle continues even when a run is skipped.
 */
package com.obrorio.android.assets;

import android.text.format.DateUtils;

import com.obrorio.android.util.Utils;
import com.obrorio.android.util.Dispatcher;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Task which scans all assets, removes the expired ones from the store
 * and then schedules itself again.
 */
final class CleanupTask implements Runnable {
    private AssetsManager manager;

    CleanupTask(AssetsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Dispatcher.getInstance().checkThread();

        // Both are null before the first setConfig, or when the manager was built without storage.
        if (manager.assets == null || manager.storage == null) {
            manager.log.debug("Skip assets cleanup");
        } else {
            manager.log.debug("Assets cleanup");

            Set entrySet = manager.assets.entrySet();

            for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();

                AssetEntry assetEntry = (AssetEntry) entry.getValue();
                String assetName = (String) entry.getKey();

                // An asset without an expiration ttl, or one never downloaded, is kept.
                if (assetEntry.getExpirationTtl() != null
                        && assetEntry.getUpdatedOn() != null) {
                    int ttl = assetEntry.getExpirationTtl();
                    long updatedOn = assetEntry.getUpdatedOn();

                    long now = Utils.currentTimeSeconds();

                    manager.log.debug("* Asset " + assetName + " expires " + DateUtils.getRelativeTimeSpanString((updatedOn + ttl) * 1000, now * 1000, 0));

                    // delete expired assets
                    if (updatedOn + ttl <= now) {
                        // Example: updatedOn 1000, ttl 600 and now 1600 give 1600 <= 1600, so the
                        // file is deleted. The entry itself stays in the map.
                        manager.storage.delete(assetName);

                        manager.log.debug("*** Delete expired asset " + assetName);
                    }
                } else {
                    manager.log.debug("* Asset " + assetName + " do not expire");
                }
            }
        }

        // Drops any pending run and posts the next one ten minutes later.
        manager.scheduleCleanup();
    }
}
