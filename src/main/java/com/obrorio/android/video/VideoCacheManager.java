/*
 * Tracks which video files, plus one font file, an AssetsManager should keep downloaded. State is
 * held twice: the AssetRegistry assetConfig and the assets map from URL to AssetEntry. addAsset,
 * updateConfig and evictOldAssets change both together. Each changing method ends by giving the
 * whole map to downloader.setConfig. Each public method first has the Dispatcher check the calling
 * thread. updateConfig swaps in a new registry and keeps earlier entries. downloadVideos refreshes
 * TTLs and adds new URLs up to MAX_ASSETS, evicting expired entries to make room.
 */
package com.obrorio.android.video;

import com.obrorio.android.assets.AssetEntry;
import com.obrorio.android.assets.AssetRegistry;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.download.Config;
import com.obrorio.android.util.Utils;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.UrlBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class VideoCacheManager {
    /**
     * Only new video URLs in downloadVideos are held to this cap. The font entry and entries
     * carried over by updateConfig are added without checking it.
     */
    private static final int MAX_ASSETS = 10;
    /**
     * The system property "obrorio.font_url" points it elsewhere, as "obrorio.default_config_url"
     * does for the default config.
     */
    private static final String FONT_AWESOME_URL = System.getProperty("obrorio.font_url", "https://static.assets.example/static3/css/fonts/font-awesome/fontawesome-webfont.ttf");

    /**
     * Written as download_strategy by addAsset and matched by collectVideoAssets, so entries
     * created here pass that filter.
     */
    private static String assetType = "video";

    private AssetsManager downloader;
    private AssetRegistry assetConfig = new AssetRegistry(null);
    private Config downloadOptions;
    /**
     * URL → AssetEntry, holding the instance read back from assetConfig after each put.
     */
    private Map assets = new HashMap();
    private Logger logger;

    public VideoCacheManager(UrlBuilder urlBuilder,
                             AssetsManager.AssetStorage storage,
                             File partialsDir) {

        logger = Logger.root().child(this);

        dispatcher().checkThread();

        downloader = new AssetsManager(urlBuilder, storage);
        downloader.setPartialsDir(partialsDir);
    }

    /**
     * Keeps only registry entries whose download strategy is exactly "video", keyed by their asset
     * name.
     */
    private static Map collectVideoAssets(AssetRegistry assetConfig) {
        Map videos = new HashMap();

        for (String url : (Set<String>) assetConfig.getAssetNames()) {
            AssetEntry config = assetConfig.getAsset(url);

            if (config.getDownloadStrategy().equals(assetType)) {
                videos.put(url, config);
            }
        }
        return videos;
    }

    private static Dispatcher dispatcher() {
        return Dispatcher.getInstance();
    }

    /**
     * Yields null for a URL the registry does not know or has not marked valid, before the
     * downloader is asked at all.
     */
    public File getVideoFile(String videoUrl) {

        dispatcher().checkThread();

        AssetEntry config = assetConfig.getAsset(videoUrl);

        return config == null ||
                !config.isValid() ?
                null : downloader.getAssetFile(videoUrl);
    }

    /**
     * The font is added with a null TTL. evictOldAssets skips entries without a TTL, so the font
     * is never evicted.
     */
    public void downloadFontAwesome() {

        dispatcher().checkThread();

        if (getFontAwesomeFile() != null) {
            logger.debug("font awesome already downloaded, skip");
            return;
        }

        logger.debug("downloadFontAwesome");

        addAsset(FONT_AWESOME_URL, null);

        downloader.setConfig(assets, downloadOptions);
    }

    public void updateConfig(AssetRegistry assetConfig, Config options) {

        dispatcher().checkThread();

        if (assetConfig == null) {
            logger.debug("null config, skip");

            return;
        }

        // A null options argument counts as "unchanged", but only when the registry itself is
        // equal.
        if (assetConfig.equals(this.assetConfig) &&
                (options == null || options.equals(this.downloadOptions))) {
            logger.debug("config did not change, skip");
            return;
        }

        logger.debug("new config");

        Map oldAssets = assets;

        this.assetConfig = assetConfig == null ? null : new AssetRegistry(assetConfig.json.copy(null));
        this.downloadOptions = options == null ? null : options.copy();

        // The map is rebuilt from the new registry first; earlier entries are merged in below.
        assets = collectVideoAssets(this.assetConfig);

        // Each earlier entry is written into the new registry, replacing any entry there under the
        // same URL. Example: old map {A}, new registry {A', B} → result {A (old entry), B}.
        for (Object v : oldAssets.entrySet()) {
            Map.Entry e = (Map.Entry) v;

            String url = (String) e.getKey();
            AssetEntry config = (AssetEntry) e.getValue();

            this.assetConfig.putAsset(url, config);
            assets.put(url, this.assetConfig.getAsset(url));
        }

        downloader.setConfig(assets, options);
    }

    /**
     * urls maps video URL → Integer TTL, as built by VideoController.updateAssets from each
     * config's expiration.
     */
    public void downloadVideos(Map urls) {
        dispatcher().checkThread();

        logger.debug("downloadVideo url " + urls);

        int processedConfigs = 0;

        // First pass, over URLs already tracked: set the new TTL and stamp updatedOn with the
        // current time if the file is on disk. If it is not, updatedOn is null, which keeps the
        // entry from being evicted.
        for (Object v : urls.entrySet()) {

            Map.Entry e = (Map.Entry) v;

            String url = (String) e.getKey();
            Integer ttl = (Integer) e.getValue();

            AssetEntry asset = (AssetEntry) assets.get(e.getKey());

            if (asset != null) {
                processedConfigs++;

                asset.setExpirationTtl(ttl);
                asset.setUpdatedOn(downloader.getAssetFile(url) != null ? Long.valueOf(Utils.currentTimeSeconds()) : null);
            }
        }

        // Second pass, run only when some requested URLs were not matched above. It adds them
        // while there is room. Example: 10 tracked, none expired, 3 requested of which 1 known →
        // processed 1 < 3, the first unknown URL finds no room, and the loop breaks. The remaining
        // new URLs are dropped for this call.
        for (Iterator it = urls.entrySet().iterator(); processedConfigs < urls.size() && it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String url = (String) e.getKey();

            if (assets.containsKey(url)) {
                continue;
            }

            // All requested URLs form the keep set, so requested entries are never evicted to make
            // room for each other.
            if (assets.size() < MAX_ASSETS || evictOldAssets(urls.keySet())) {
                Integer ttl = (Integer) e.getValue();
                addAsset(url, ttl);
            } else {
                break;
            }
        }

        downloader.setConfig(assets, downloadOptions);
    }

    /**
     * Removes candidates from both the map and the registry until the count drops below
     * MAX_ASSETS. URLs in keepUrls, and entries lacking updatedOn or expiration ttl, are never
     * removed; the others go once expired.
     * Removal goes through the iterator so iteration can continue. Returns whether there is now
     * room.
     */
    private boolean evictOldAssets(Set keepUrls) {
        Iterator it = assets.entrySet().iterator();

        // Stops once the size falls below MAX_ASSETS, so one call frees at most one slot beyond
        // the limit. Example: 10 entries → at most 1 removed.
        while (assets.size() >= MAX_ASSETS && it.hasNext()) {

            Map.Entry e = (Map.Entry) it.next();
            String url = (String) e.getKey();

            // Requested URLs are skipped whatever their age.
            if (keepUrls.contains(url)) {
                continue;

            }

            AssetEntry ae = (AssetEntry) e.getValue();

            Long updateTime = ae.getUpdatedOn();
            Integer ttl = ae.getExpirationTtl();

            // Expired when updatedOn + ttl is earlier than now, both in seconds. Example:
            // updatedOn 1000, ttl 604800 → evictable once now exceeds 605800.
            if (updateTime != null && ttl != null && updateTime + ttl < Utils.currentTimeSeconds()) {
                // Also dropped from the registry, so getVideoFile returns null for it afterwards.
                assetConfig.removeAsset(url);
                it.remove();
            }
        }

        return assets.size() < MAX_ASSETS;
    }

    /**
     * Builds a fresh entry marked valid, with its URL config and the "video" strategy.
     * getVideoFile will therefore return the file as soon as the downloader has it.
     */
    private void addAsset(String url, Integer ttl) {

        UrlConfig urlConfig = new UrlConfig(null);
        urlConfig.setUrl(url);

        AssetEntry entry = new AssetEntry(null);
        entry.setValid(true);
        entry.setExpirationTtl(ttl);
        entry.setUrlConfig(urlConfig);
        entry.json.putString("download_strategy", assetType);
        assetConfig.putAsset(url, entry);

        // Reading back through the registry keeps the map pointing at the registry's own entry.
        assets.put(url, assetConfig.getAsset(url));
    }

    public File getFontAwesomeFile() {

        dispatcher().checkThread();

        return downloader.getAssetFile(FONT_AWESOME_URL);
    }

    /**
     * Sets the valid flag on the registry entry that getVideoFile checks.
     */
    public void markVideoValid(String videoUrl) {
        dispatcher().checkThread();

        AssetEntry config = assetConfig.getAsset(videoUrl);

        if (config == null) {
            logger.warn("cannot find asset for the video, should never happen");
            logger.debug("loggerurl " + videoUrl);
            return;
        }

        logger.debug("set video is valid url " + videoUrl);

        config.setValid(true);
    }
}
