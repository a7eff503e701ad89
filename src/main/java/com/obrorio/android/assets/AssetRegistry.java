package com.obrorio.android.assets;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Registry for assets, the root is an object where keys are names of assets
 * and values are {@link AssetEntry} objects.
 */
public final class AssetRegistry extends BaseConfig {
    /**
     * Default strategy name
     */
    private static String DEFAULT_STRATEGY = "default";

    /**
     * Cache of AssetEntry objects keyed by asset name. loadAssets, putAsset and removeAsset keep
     * it in step with the top-level json keys.
     */
    private HashMap assets = new HashMap();

    public AssetRegistry(JsonInterface json) {
        super(json);

        loadAssets();
    }

    /**
     * Re-reads the json data and updates cached version.
     */
    private void loadAssets() {
        Set keys = json.keys();

        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();

            // Each top-level key becomes one entry, built from that key's object with "{}" as the
            // fallback.
            assets.put(key, new AssetEntry(json.getObject(key, "{}")));
        }
    }

    private void removeAndDelete(String name) {
        assets.remove(name);
        json.remove(name);
    }

    public AssetEntry getAsset(String name) {
        return (AssetEntry) assets.get(name);
    }

    public void putAsset(String name, AssetEntry asset) {
        // An existing entry is updated in place, so anyone already holding it sees the new values.
        AssetEntry assetEntry = (AssetEntry) assets.get(name);
        if (assetEntry != null) {
            assetEntry.copyFrom(asset);
        } else {
            // A new name first gets a stub object under its key in the registry json, and copyFrom
            // then fills it.
            JsonInterface stub = json.getObject(name, "{}");

            assetEntry = new AssetEntry(stub);
            assetEntry.copyFrom(asset);

            assets.put(name, assetEntry);
        }
    }

    /**
     * Returns set of names of all assets
     */
    public Set getAssetNames() {
        return assets.keySet();
    }

    public Map filterByStrategy(String strategyName) {
        // Returns a new map, but the AssetEntry values are the registry's own objects and are not
        // copied.
        HashMap ret = new HashMap();
        Set entrySet = assets.entrySet();

        for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            AssetEntry entryValue = (AssetEntry) entry.getValue();

            // keep assets with the selected strategy name; an asset without
            // a strategy (it reads as the default one) matches a missing or default strategyName
            if ((DEFAULT_STRATEGY.equals(entryValue.getDownloadStrategy()) &&
                    (strategyName == null || strategyName.equals(DEFAULT_STRATEGY)))
                    || (entryValue.getDownloadStrategy() != null
                    && entryValue.getDownloadStrategy().equals(strategyName))) {
                ret.put(entry.getKey(), entry.getValue());
            }
        }

        return ret;
    }

    public AssetRegistry copy() {
        return new AssetRegistry(json.copy(null));
    }

    /**
     * Completely removes an asset.
     */
    public void removeAsset(String name) {
        // Removed from both the cache and the json, so a later copy does not bring the asset back.
        assets.remove(name);
        json.remove(name);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
