/*
 * Wraps one asset's JSON record and reads and writes its ttl, update time, download strategy,
 * validity and expiration keys directly in the json held by the base class. It also keeps two
 * sub-config views, for the url and for the download, built from that json. The setters and
 * copyFrom write into those existing views rather than replacing them, so a view returned earlier
 * stays current.
 */
package com.obrorio.android.assets;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.download.Config;

import org.json.JSONObject;

/**
 * Representation of how to download an asset and metadata about it.
 */
public final class AssetEntry extends BaseConfig {
    /**
     * How long is it valid
     */
    private static final String KEY_TTL = "ttl";

    /**
     * When was last updated
     */
    private static final String KEY_UPDATED_ON = "updated_on";

    /**
     * Download specs
     */
    private static final String KEY_DOWNLOAD = "download";

    /**
     * Download strategy as string
     */
    private static final String KEY_DOWNLOAD_STRATEGY = "download_strategy";

    /**
     * Storage flag for invalid assets
     */
    private static final String KEY_IS_VALID = "is_valid";

    /**
     * How long can it exist before it is deleted from the storage.
     */
    private static final String KEY_EXPIRATION_TTL = "expiration_ttl";

    private UrlConfig urlConfig;

    private Config downloadConfig;

    public AssetEntry(JsonInterface json) {
        super(json);

        reloadConfigs();
    }

    /**
     * Reload urlConfig and downloadConfig
     */
    private void reloadConfigs() {
        // When a nested "url" object is present it is used; otherwise the entry's own fields are
        // read as the url config.
        urlConfig = new UrlConfig(json.has("url") ? json.getObject("url", "{}") : json);
        // Falls back to an empty object when the record has no download section.
        downloadConfig = new Config(json.getObject(KEY_DOWNLOAD, "{}"));
    }

    /**
     * Copies every field except updated_on, so the target keeps its own last-download time.
     */
    public void copyFrom(AssetEntry assetEntry) {
        json.putInt(KEY_TTL, assetEntry.json.getInt(KEY_TTL, null));
        json.putInt(KEY_EXPIRATION_TTL, assetEntry.json.getInt(KEY_EXPIRATION_TTL, null));
        urlConfig.copyFrom(assetEntry.urlConfig);
        downloadConfig.copyFrom(assetEntry.downloadConfig);
        setValid(assetEntry.isValid());
        json.putString(KEY_DOWNLOAD_STRATEGY, assetEntry.json.getString(KEY_DOWNLOAD_STRATEGY, null));
    }

    /**
     * Copies into the existing view, so a UrlConfig already handed out by getUrlConfig sees the
     * new values.
     */
    public void setUrlConfig(UrlConfig urlConfig) {
        this.urlConfig.copyFrom(urlConfig);
    }

    public void setDownloadConfig(Config downloadConfig) {
        this.downloadConfig.copyFrom(downloadConfig);
    }

    public void setTtl(Integer ttl) {
        json.putInt(KEY_TTL, ttl);
    }

    public void setUpdatedOn(Long updatedOn) {
        json.putLong(KEY_UPDATED_ON, updatedOn);
    }

    public void setDownloadStrategy(String strategy) {
        json.putString(KEY_DOWNLOAD_STRATEGY, strategy);
    }

    /**
     * Validity is stored inverted: a valid entry has no is_valid key, and an invalid one stores 0.
     */
    public void setValid(boolean valid) {
        if (valid) {
            json.remove(KEY_IS_VALID);
        } else {
            json.putInt(KEY_IS_VALID, 0);
        }
    }

    public Integer getTtl() {
        return json.getInt(KEY_TTL, null);
    }

    public void setExpirationTtl(Integer expirationTtl) {
        json.putInt(KEY_EXPIRATION_TTL, expirationTtl);
    }

    public Long getUpdatedOn() {
        return json.getLong(KEY_UPDATED_ON, null);
    }

    public String getDownloadStrategy() {
        // A missing strategy reads as "default", and AssetRegistry.filterByStrategy matches that
        // against a null or "default" name.
        return json.getString(KEY_DOWNLOAD_STRATEGY, "default");
    }

    public Integer getExpirationTtl() {
        return json.getInt(KEY_EXPIRATION_TTL, null);
    }

    public UrlConfig getUrlConfig() {
        return urlConfig;
    }

    /**
     * The new entry rebuilds its url and download views from the copied json instead of sharing
     * them.
     */
    public AssetEntry copy() {
        return new AssetEntry(json.copy(null));
    }

    public Config getDownloadConfig() {
        return downloadConfig;
    }

    public boolean isValid() {
        // An absent key defaults to 1, which reads as valid; after setValid(false) the stored 0
        // reads as invalid.
        return json.getInt(KEY_IS_VALID, Integer.valueOf(1)) != 0;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
