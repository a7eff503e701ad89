package com.obrorio.android.assets;

import android.text.format.DateUtils;

import com.obrorio.android.download.Config;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.util.Utils;
import com.obrorio.android.util.Dispatcher;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A client is able to download and store assets and access
 * them at later time.
 *
 * Assets are filesystem files fetched from a server.
 */
public final class AssetsManager implements Downloader.DownloadListener {
    /**
     * Maps an asset name to a LinkedList of AssetListener. Listeners are never removed, and one
     * added twice is notified twice.
     */
    private HashMap listeners = new HashMap();

    Logger log = Logger.root().child(this);

    AssetStorage storage;

    UrlBuilder urlResolver;

    Downloader downloader;

    /**
     * Null until the first setConfig. It holds the manager's own copy of the caller's map.
     */
    Map assets;

    /**
     * Download config used for assets which request the alternative config.
     */
    Config defaultDownloadConfig;

    /**
     * Specifies a directory where non-committed downloads will be stored.
     */
    File partialsDir;

    /**
     * Manager state is only touched on this dispatcher's thread, and checkThread guards the entry
     * points.
     */
    protected static Dispatcher executor() {
        return Dispatcher.getInstance();
    }

    /**
     * Creates a deep copy of the assets map
     */
    private static Map copyAssets(Map assets) {
        // Each entry is rebuilt from a copy of its json, so later changes to the caller's entries
        // do not reach the manager's state.
        Map copy = new HashMap();

        for (Iterator iterator = assets.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            String assetName = (String) entry.getKey();
            AssetEntry assetEntry = (AssetEntry) entry.getValue();

            copy.put(assetName, new AssetEntry(assetEntry.json.copy(null)));
        }

        return copy;
    }

    /**
     * Two nulls count as equal. Otherwise the maps are equal only when they have the same size and
     * every key maps to an equal AssetEntry.
     */
    private static boolean sameAssets(Map assetsA, Map assetsB) {
        if (assetsA == null && assetsB != null) {
            return false;
        }

        if (assetsB == null && assetsA != null) {
            return false;
        }

        if (assetsA == null && assetsB == null) {
            return true;
        }

        if (assetsA.size() != assetsB.size()) {
            return false;
        }

        for (Iterator iterator = assetsA.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            AssetEntry assetEntryB = (AssetEntry) assetsB.get(entry.getKey());

            if (assetEntryB == null) {
                return false;
            }

            if (!assetEntryB.equals(entry.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Task which periodically scans all assets and if they expired removes
     * them from the store.
     *
     * The task is rescheduled even when there are no assets.
     */
    Runnable cleanupTask = new CleanupTask(this);

    /**
     * Schedule a cleanup job to check and delete expired assets.
     */
    void scheduleCleanup() {
        // drop a pending run before scheduling a new one
        Dispatcher.getInstance().removeTask(cleanupTask);
        // 1000 * 60 * 10L = 600000 ms.
        Dispatcher.getInstance().postDelayed(cleanupTask, 1000 * 60 * 10L); // 10 minutes
    }

    /**
     * Picks an asset which needs a download with the smallest deadline
     * and schedules the download.
     *
     * If nothing is to be downloaded no download is scheduled.
     */
    void scheduleNextDownload() {
        Dispatcher.getInstance().checkThread();

        // Only one downloader exists at a time. The previous one is shut down before a new one is
        // picked.
        cancelDownload();

        log.debug("Find the next asset download");

        Set names = assets.keySet();

        long now = Utils.currentTimeSeconds();

        // delay in seconds until the download is needed
        Integer downloadRequestDelay = null;

        AssetEntry nextUpdateAssetEntry = null;
        String nextUpdateAssetName = null;

        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            String assetName = (String) iterator.next();

            AssetEntry assetEntry = (AssetEntry) assets.get(assetName);

            // A never-downloaded asset wins at once with delay 0, and the loop stops without
            // looking at the other assets.
            if (assetEntry.getUpdatedOn() == null) {
                // this asset was never downloaded - download it now!
                log.debug("* Asset " + assetName + " was never updated, must be downloaded now!");
                nextUpdateAssetName = assetName;
                downloadRequestDelay = 0;
                nextUpdateAssetEntry = assetEntry;
                break;
            }

            // the asset never has to be updated - it does not have a ttl.
            if (assetEntry.getTtl() == null) {
                log.debug("* Asset " + assetName + " does not have ttl, it wont expire, skipping.");
                continue;
            }

            // Example: updated 3600 s ago with a ttl of 7200 gives updateIn 3600. An overdue asset
            // gives a negative value, so the most overdue asset is picked.
            int since = (int) (now - assetEntry.getUpdatedOn());
            int updateIn = (int) (assetEntry.getTtl() - since);

            log.debug("* Asset " + assetName + " needs update " + DateUtils.getRelativeTimeSpanString((now + updateIn) * 1000, now * 1000, 0));

            if (downloadRequestDelay == null || updateIn < downloadRequestDelay) {
                downloadRequestDelay = updateIn;
                nextUpdateAssetName = assetName;
                nextUpdateAssetEntry = assetEntry;
            }
        }

        // nothing to download at the moment
        if (downloadRequestDelay == null) {
            log.debug("No assets to download.");
            return;
        }

        Config downloadConfig = ((AssetEntry) assets.get(nextUpdateAssetName)).getDownloadConfig();

        // use default if alternative was requested
        if (downloadConfig.isEmpty()) {
            downloadConfig = defaultDownloadConfig;
            log.debug("Use alternative downloader config for asset " + nextUpdateAssetName);
        }

        // A fresh downloader is created per download, with this manager as its listener so
        // onDownloaded is called.
        downloader = new Downloader(downloadConfig);
        downloader.setPartialsDir(partialsDir);
        downloader.setListener(this);

        String url = urlResolver.buildUrl(nextUpdateAssetEntry.getUrlConfig());

        log.debug("Downloading " + nextUpdateAssetName + " from url " + url + " " +
                DateUtils.getRelativeTimeSpanString((now + downloadRequestDelay.intValue()) * 1000, now * 1000, 0));
        // The delay is in seconds and is passed as computed, including a negative value for an
        // overdue asset.
        downloader.download(nextUpdateAssetName, url, downloadRequestDelay.intValue());
    }

    /**
     * Reschedules the next asset refresh.
     */
    private Runnable reloadTask = new ReloadTask(this);

    /**
     * Constructs a client with the provided services.
     */
    public AssetsManager(UrlBuilder urlResolver, AssetStorage storage) {
        // Must run on the dispatcher thread because cleanupTask is run directly below.
        executor().checkThread();

        this.urlResolver = urlResolver;
        this.storage = storage;

        if (this.urlResolver == null || this.storage == null) {
            log.warn("no services were provided");
        } else {
            log.debug("created");
        }

        // assets is still null at this point, so this run only logs and schedules the next cleanup
        // 10 minutes later.
        cleanupTask.run();
    }

    /**
     * Sets the partials dir - a location where to store downloaded but
     * not yet committed files.
     */
    public void setPartialsDir(File partialsDir) {
        log.debug("setPartialsTmpDir " + partialsDir.getAbsolutePath());

        this.partialsDir = partialsDir;
    }

    /**
     * Queues a removal of asset.
     */
    public void removeAsset(String assetName) {
        // Posted to the dispatcher, so callers need not be on its thread.
        Dispatcher.getInstance().post(new RemoveAssetTask(this, assetName));
    }

    /**
     * Registers a listener which is notified when the asset is updated.
     */
    public void subscribe(String assetName, AssetListener assetEventListener) {
        executor().checkThread();

        log.debug("subscribeOnAssetUpdated " + assetName + " " + assetEventListener);

        LinkedList eventList = (LinkedList) listeners.get(assetName);

        if (eventList == null) {
            eventList = new LinkedList();

            listeners.put(assetName, eventList);
        }

        eventList.add(assetEventListener);
    }

    /**
     * Queues a saving of asset under name and bytes
     */
    public void saveAsset(String assetName, byte[] bytes) {
        Dispatcher.getInstance().post(new SaveAssetTask(this, assetName, bytes));
    }

    /**
     * Specifies the input params for downloading assets and default
     * downloader configs.
     *
     * Nothing is done when both the assets and the download config are unchanged.
     *
     * @param assets - map with instances of {@link AssetEntry}
     * @param defaultDownloadConfig - download config for the downloader
     */
    public void setConfig(Map assets, Config defaultDownloadConfig) {
        executor().checkThread();

        // Both default configs being null counts as unchanged.
        if (sameAssets(this.assets, assets)  &&
                ((defaultDownloadConfig == null && this.defaultDownloadConfig == null)
                        || (defaultDownloadConfig != null
                        && defaultDownloadConfig.equals(this.defaultDownloadConfig)))) {
            log.debug("setConfig nothing to do");
            return;
        }

        log.debug("setConfig init");

        // Clears the old downloader's listener before the assets are replaced, so that downloader
        // no longer reports to this manager.
        cancelDownload();

        // delete the assets which are not in the new config anymore
        if (this.assets != null) {
            Set oldAssets = this.assets.keySet();
            Set newAssets = assets.keySet();

            for (Iterator iterator = oldAssets.iterator(); iterator.hasNext();) {
                String assetName = (String) iterator.next();

                if (!newAssets.contains(assetName)) {
                    log.debug("Delete asset - not on config anymore - " + assetName);
                    // Only the stored file is deleted. Listeners subscribed to that name stay
                    // registered.
                    storage.delete(assetName);
                }
            }
        }

        // Runs against the old assets map, before it is replaced. It also drops the pending
        // periodic cleanup and schedules a new one.
        cleanupTask.run();

        this.assets = copyAssets(assets);

        // A null default config keeps the previous one.
        if (defaultDownloadConfig != null) {
            this.defaultDownloadConfig = defaultDownloadConfig.copy();
        }

        // With an empty map no reload is posted, and because of the cancel above nothing downloads
        // until a non-empty config arrives.
        if (assets.size() == 0) {
            log.debug("setConfig Config is empty, skip");
            return;
        }

        // Removing the callback before posting leaves at most one reload pending.
        Dispatcher.getInstance().removeTask(reloadTask);
        Dispatcher.getInstance().post(reloadTask);
    }

    /**
     * Stores the data in the assets folder and notifies listeners the data is available.
     *
     * @param assetName - name of the asset
     * @param input - input Stream which provides downloaded bytes
     * @return always true
     */
    @Override
    public boolean onDownloaded(String assetName, InputStream input) {
        if (input == null) {
            log.error("data");
        } else {
            // Storing is moved onto the dispatcher thread, where the asset state is accessed.
            Dispatcher.getInstance().post(new StoreDownloadTask(this, assetName, input));
        }

        return true;
    }

    /**
     * Cancels an on-going download if there is one
     */
    public void cancelDownload() {
        executor().checkThread();

        if (downloader != null) {
            // The listener is cleared after shutdown, so a late callback from this downloader does
            // not reach the manager.
            downloader.shutdown();
            downloader.clearListener();
            downloader = null;
        }
    }

    /**
     * Dispatches an asset updated event to all registered listeners
     */
    protected void notifyListeners(String assetName) {
        executor().checkThread();

        log.debug("notifyListeners " + assetName);

        LinkedList eventList = (LinkedList) listeners.get(assetName);

        if (eventList != null) {
            for (Iterator iterator = eventList.iterator(); iterator.hasNext();) {
                AssetListener eventListener = (AssetListener) iterator.next();

                eventListener.onAssetUpdated(assetName);
            }
        }
    }

    /**
     * Reads an asset file from the store and returns it as byte array.
     */
    public byte[] readAsset(String assetName) {
        executor().checkThread();

        return storage.read(assetName);
    }


    /**
     * Returns a file for the asset name or null if there is no such file
     */
    public File getAssetFile(String assetName) {
        executor().checkThread();

        File realFile = storage.getFile(assetName);

        // The storage always returns a File; whether it exists is checked here.
        return realFile.exists() ? realFile : null;
    }

    public boolean hasAsset(String assetName) {
        executor().checkThread();

        return storage.exists(assetName);
    }

    /**
     * Returns the time of the last update of an asset or null if the asset
     * is unknown or was never updated.
     * @param assetName - name of the asset
     * @return time of the last update in seconds or null
     */
    public Long getUpdatedOn(String assetName) {
        // Null before the first setConfig. Unlike the other readers, this method does not check
        // the thread.
        if (assets == null) {
            return null;
        }

        AssetEntry assetEntry = (AssetEntry) assets.get(assetName);

        if (assetEntry == null) {
            return null;
        }

        return assetEntry.getUpdatedOn();
    }

    /**
     * Listener for asset updated events
     *
     * @function onAssetUpdated - Called when an asset is updated.
     */
    public interface AssetListener {
        void onAssetUpdated(String assetName);
    }

    /**
     * Service for storing files related to assets
     *
     * @function delete - removes an asset file
     * @function exists - returns true if asset with name exists
     * @function getFile - returns File instance for working with the file directly
     * @function getLength - returns the size of the asset file
     * @function read - returns file bytes
     * @function write - stores the provided file bytes
     */
    public interface AssetStorage {
        void delete(String assetName);
        boolean exists(String assetName);
        File getFile(String assetName);
        long getLength(String assetName);
        byte[] read(String assetName);
        void write(String assetName, InputStream input);
    }
}
