/*
 * Holds parsed campaigns in two tiers: a static map shared by every instance, and a per-instance
 * SparseArray from which the current campaign is drawn. getCurrentCampaign picks and remembers one
 * local entry, and isCurrentExhausted reports whether it is missing or already shown.
 * removeCurrent drops it, so the next call picks another. Both tiers are keyed by Campaign.getId()
 * and keep the first entry added for an id.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.AdResponse.Campaign;
import ly.persona.sdk.util.CollectionUtils;

final class CampaignCache {

    private static volatile boolean cacheEnabled = true;

    private static final ConcurrentHashMap<Integer, Campaign> globalCache = new ConcurrentHashMap<>();

    private final SparseArray<Campaign> localCache = new SparseArray<>();

    private Campaign currentCampaign = null;

    final boolean isCurrentExhausted() {
        final Campaign campaign = getCurrentCampaign();
        return campaign == null || campaign.isShown();
    }

    static void setCacheEnabled(final boolean enabled) {
        cacheEnabled = enabled;
    }

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * SparseArray keeps keys in ascending order, so valueAt(0) is the campaign with the smallest
     * id, not the first one added.
     */
    final Campaign getCurrentCampaign() {
        if (currentCampaign == null) {
            if (CollectionUtils.isNotEmpty(localCache)) {
                currentCampaign = localCache.valueAt(0);
            }
        }
        return currentCampaign;
    }

    /**
     * Expects currentCampaign to be set, as getCurrentCampaign does, whenever the local cache is
     * non-empty. The local entry is removed by its id before the field is cleared.
     */
    final void removeCurrent() {
        if (CollectionUtils.isNotEmpty(localCache)) {
            localCache.remove(currentCampaign.getId());
            currentCampaign = null;
        }
    }

    boolean containsLocal(final Campaign campaign) {
        return campaign != null && localCache.get(campaign.getId()) != null;
    }

    boolean containsGlobal(final Campaign campaign) {
        return campaign != null && globalCache.containsKey(campaign.getId());
    }

    /**
     * An id already present is left alone, so the first campaign stored under an id wins.
     */
    final void addGlobal(final Campaign campaign) {
        if (!containsGlobal(campaign)) {
            globalCache.put(campaign.getId(), campaign);
            Logger.logDebugTagged("CAMPAIGNS", "added Entry to global cache: " + campaign.getId());
        }
    }

    final void addLocal(final Campaign item) {
        if (!containsLocal(item)) {
            localCache.put(item.getId(), item);
            Logger.logDebugTagged("CAMPAIGNS", "added Entry to local cache: " + item.getId());
        }
    }

    public List<String> getCampaignIds() {
        final List<String> ids = new ArrayList<>();
        Campaign campaign;
        for (int i = 0; i < localCache.size(); i++) {
            campaign = localCache.valueAt(i);
            if (campaign != null && !TextUtils.isEmpty(campaign.campaignId)) {
                ids.add(campaign.campaignId);
            }
        }
        return ids;
    }

    /**
     * Also empties the static global map, which every instance shares.
     */
    final void clearAll() {
        globalCache.clear();
        localCache.clear();
        currentCampaign = null;
    }
}
