/*
 * Keeps one campaign ad per ad id, each with its own CampaignCache, and moves campaigns from the
 * server to the screen. load(n) validates the request and schedules a job that asks the server for
 * n campaigns. The job downloads each campaign's video or playable content and records it in the
 * cache's global and local entries, then tells listeners of success or failure on the main thread.
 * show launches the video or playable activity for the cache's current campaign. When that
 * activity finishes, the campaign is removed from the cache, and postOnStartPerformed can start
 * the next load. dispose cancels this ad's jobs and empties its cache.
 */
package ly.persona.sdk;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AdSettings;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.JobScheduler;

/**
 * Main class for loading campaign ads.
 */
public class CampaignAd extends AdController<CampaignAd, AdListener> {

    final static String TAG = "CampaignAd";

    /**
     * Registry shared by get and the static dispose, which is the only place entries are removed.
     */
    private static final Map<String, CampaignAd> campaignsById = new ConcurrentHashMap<>();
    /**
     * Gets CampaignAd instance by ad_id
     *
     * @param adId non null ad_id identifier
     * @return CampaignAd instance (new or existed)
     */
    public static CampaignAd get(@NonNull String adId) {
        // A null id is stored under the empty key, because ConcurrentHashMap rejects null keys.
        // Such an ad then fails load and show at the placement-id check.
        if (adId == null) adId = "";
        CampaignAd campaignAd = campaignsById.containsKey(adId) ? campaignsById.get(adId) : null;
        if (campaignAd == null) {
            // The lookup is repeated under the class lock, so two callers racing on a new id share
            // one instance.
            synchronized (CampaignAd.class) {
                campaignAd = campaignsById.containsKey(adId) ? campaignsById.get(adId) : null;
                if (campaignAd == null) {
                    campaignAd = new CampaignAd();
                    campaignAd.setAdId(adId);
                    campaignsById.put(adId, campaignAd);
                }
            }
        }
        return campaignAd;
    }

    /**
     * Created once per ad in the constructor and never replaced. It holds the current campaign and
     * the local and global entries that addEntry consults.
     */
    @VisibleForTesting
    protected final CampaignCache cache;

    @VisibleForTesting
    protected CampaignAd() {
        super();
        cache = new CampaignCache();
    }

    /**
     * Loads campaign ad for previously assigned ad_id
     */
    public void load() {
        // The public load always asks for a single campaign.
        load(1);
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void load(final int numOfCampaigns) {
        // The bounds are inclusive 1..3, so load(0) and load(4) both fail with ERROR_INIT before
        // any other check runs.
        if (numOfCampaigns < 1 || numOfCampaigns > 3) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, "numOfCampaigns should be: 0 < numOfCampaigns <= 3"));
            return;
        }
        if (!Personaly.isInitialized()) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }
        if (isLoading()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
            return;
        }
        // While the cache reports that its current campaign is not exhausted, a new load is
        // refused with a warning type rather than an error type.
        if (!cache.isCurrentExhausted()) {
            onFailed(PersonaError.create(ErrorType.WARNING_AD_LOADED, PersonaError.AD_IS_NOT_SHOWING));
            return;
        }
        // dispose cancels this job key. A successful load only notifies the listener; nothing is
        // shown until show is called.
        JobScheduler.schedule(new JobScheduler.Job("CAMPAIGNS:" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkAvailable(Personaly.getContext())) {
                        if (!PersonaManager.getInstance().hasSession()) {
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            return;
                        }
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final AdListener listener = getListener();
                                if (listener != null) listener.onAdStartLoading();
                            }
                        });
                        loadCampaigns(numOfCampaigns);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final AdListener listener = getListener();
                                if (listener != null) {
                                    if (isLoaded()) {
                                        listener.onAdLoaded();
                                    } else {
                                        listener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                    }
                                }
                            }
                        });
                    } else {
                        setLoading(false);
                        setLoaded(false);
                        onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    }
                } catch (Throwable t) {
                    // Both flags are reset on the network and exception paths, so an exception
                    // thrown after loadCampaigns set loading cannot leave the ad marked as
                    // loading.
                    setLoading(false);
                    setLoaded(false);
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", t));
                }
            }
        });
    }

    private void loadCampaigns(final int numOfCampaigns) {
        // The fetched response is kept with setData, so a retried step reuses it and fetches again
        // only while no response has arrived. A null fetch returns with finished still false,
        // which keeps hasNext true.
        final RepeatTask<AdResponse> task = new RepeatTask<AdResponse>() {

            @Override
            void onStart() {
                setLoading(true);
                finished = false;
            }

            @Override
            boolean hasNext() {
                return !finished;
            }

            @Override
            void onStep() {
                AdResponse response = getData();
                if (response == null) {
                    response = PersonaManager.getInstance().client.fetchCampaigns(getAdId(), numOfCampaigns, cache.getCampaignIds());
                    if (response == null) return;
                    setData(response);
                }
                if (CollectionUtils.isNotEmpty(response.campaigns)) {
                    logTest("Got Campaign entity");
                    int size = response.campaigns.size();
                    // Campaigns are added in order, and the step stops at the first one that
                    // fails. The next step starts again from the first campaign, but campaigns
                    // already cached hit the local cache without downloading. For example, with A
                    // and B where B's download fails: A is cached and the step ends; on retry, A
                    // returns true at once and B is downloaded again. An empty list leaves
                    // finished false.
                    for (int i = 0; i < size; i++) {
                        final AdResponse.Campaign campaign = response.campaigns.valueAt(i);
                        final String message = campaign.isRewardedVideoType() ? "Try to cache campaign video" : "Try to cache campaign playable html";
                        logTest(message);
                        finished = addEntry(campaign);
                        if (!finished) return;
                    }
                }
            }

            @Override
            void onFinish() {
                setLoading(false);
                setLoaded(finished);
                final String message = isLoaded() ? "Campaign caching is finished" : "Campaign caching failed";
                logTest(message);
                // start receives true exactly when caching did not finish.
                CampaignAlarmReceiver.start(!finished);
            }
        };
        task.runLoop(3);
    }

    /**
     * Returns true once the campaign is in this ad's local cache. An invalid campaign returns
     * false before any lookup.
     */
    @VisibleForTesting
    protected boolean addEntry(final AdResponse.Campaign campaign) {
        if (!AdResponse.isValidCampaign(campaign)) return false;
        // Lookup order is the local cache, then the global cache (copied into local on a hit),
        // then a download chosen by campaign type. Only "rewardedVideo" and "playable" are
        // downloaded, and any other type returns false. A downloaded campaign is added to the
        // global cache first, then to the local one.
        boolean added = cache.containsLocal(campaign);
        if (!added) {
            added = cache.containsGlobal(campaign);
            if (added) {
                cache.addLocal(campaign);
            } else {
                switch (campaign.type) {
                    case "rewardedVideo":
                        added = downloadVideo(campaign);
                        break;
                    case "playable":
                        added = downloadPlayable(campaign);
                        break;
                }
                if (added) {
                    cache.addGlobal(campaign);
                    cache.addLocal(campaign);
                }
            }
        }
        return added;
    }

    @VisibleForTesting
    protected boolean downloadPlayable(final AdResponse.Campaign campaign) {
        return DownloadManager.downloadCampaign(campaign);
    }

    @VisibleForTesting
    protected boolean downloadVideo(final AdResponse.Campaign campaign) {
        return DownloadManager.downloadVideo(campaign);
    }

    @Override
    String getImpressionId() {
        // Null when the cache has no current campaign.
        return cache.getCurrentCampaign() == null ? null : cache.getCurrentCampaign().impressionId;
    }

    @Override
    protected void justRewardUser() {
        // Only a current campaign for which isRewardedVideo and isClientReward both hold produces
        // onAdRewarded. Every other case does nothing.
        if (cache.getCurrentCampaign() != null && cache.getCurrentCampaign().isRewardedVideo() && cache.getCurrentCampaign().isClientReward()) {
            final Impression impression = cache.getCurrentCampaign().toImpression();
            logTest("User rewarded: " + impression.toString());
            final AdListener listener = getListener();
            if (listener != null) listener.onAdRewarded(impression);
        }
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    public void canView(final CanViewCallback callback) {
        // A null callback schedules nothing. Otherwise the server's answer is posted to the main
        // thread, while a missing network or an exception goes to onFailed instead of the
        // callback.
        if (callback != null) {
            JobScheduler.schedule(new JobScheduler.Job("CAN_VIEW:" + getAdId(), 0, "") {
                @Override
                public void run() {
                    try {
                        if (RestClient2.isNetworkAvailable(Personaly.getContext())) {
                            final boolean canView = PersonaManager.getInstance().client.canViewCampaign(getAdId());
                            Logger.logDebug("canView: " + canView);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.canView(canView);
                                }
                            });
                        } else onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    } catch (Throwable t) {
                        onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, t));
                    }

                }
            });
        }
    }

    @Override
    @Nullable
    String getHtml() {
        if (isReady()) {
            final AdResponse.Campaign campaign = cache.getCurrentCampaign();
            // Video-type campaigns return the content of their index HTML, while other campaigns
            // return getDirectory's value instead of HTML.
            return campaign.isRewardedVideoType() ? campaign.readIndexHtml() : campaign.getDirectory();
        }
        return null;
    }

    /**
     * This getter and getAndroidAppId return null unless isReady, which also guarantees a current
     * campaign to read from.
     */
    @Nullable
    String getTrackingUrl() {
        return isReady() ? cache.getCurrentCampaign().getPreparedTrackingUrl() : null;
    }

    @Nullable
    String getAndroidAppId() {
        return isReady() ? cache.getCurrentCampaign().getAndroidPackageId() : null;
    }

    boolean isVideo() {
        return cache.getCurrentCampaign() != null && cache.getCurrentCampaign().isRewardedVideoType();
    }

    @Nullable
    Uri getVideoUri() {
        // The current campaign is read only once isReady has found one, so no cached campaign
        // gives null.
        final String path = isReady() ? cache.getCurrentCampaign().getHash() : null;
        return !TextUtils.isEmpty(path) ? AdSettings.parseUri(path) : null;
    }

    boolean isRewarded() {
        return cache.getCurrentCampaign() != null && cache.getCurrentCampaign().isRewardedVideo();
    }

    boolean isInterstitial() {
        // With no current campaign isRewarded is false, so this returns true even then.
        return !isRewarded();
    }

    /**
     * The activity class to show: video campaigns use the video activity, others the playable
     * one.
     */
    private Class activityClass() {
        return isVideo() ? CampaignVideoActivity.class : CampaignPlayableActivity.class;
    }

    @Override
    void setShowing(boolean isOpened) {
        super.setShowing(isOpened);
        final AdResponse.Campaign currentCampaign = cache.getCurrentCampaign();
        // Only opening marks the current campaign as shown. Closing leaves the mark in place.
        if (isOpened && currentCampaign != null) currentCampaign.setShown(true);
    }

    @Override
    void postOnStartPerformed() {
        // When caching is enabled, each start begins a single-campaign load. That load still goes
        // through load's checks, including the not-exhausted guard.
        if (cache.isCacheEnabled()) load(1);
    }

    @Override
    protected void onActivityFinished() {
        // Runs once the ad's activity has finished. Because the current campaign is removed, later
        // isReady and show calls depend on what the cache offers next.
        cache.removeCurrent();
    }

    @Override
    public boolean isReady() {
        // Readiness depends on a current cached campaign and never on isLoaded, so the loaded flag
        // set by loadCampaigns does not affect it.
        return Personaly.isInitialized() && cache.getCurrentCampaign() != null && !TextUtils.isEmpty(getAdId());
    }

    /**
     * Shows campaign ad for previously assigned ad_id
     */
    @Override
    public void show() {
        // The checks run in this order. Loading is checked after readiness, so a ready ad with a
        // reload in progress is refused with AD_IS_LOADING.
        if (!RestClient2.isNetworkAvailable(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
        } else if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
        } else if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
        } else if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
        } else if (isLoading()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
        } else {
            // The extra names the ad for the launched activity, and ort is added only when the
            // orientation is non-empty.
            final Intent intent = new Intent(Personaly.getContext(), activityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("CampaignAd", getAdId());
            final String orientation = cache.getCurrentCampaign().orientation;
            if (!TextUtils.isEmpty(orientation)) intent.putExtra("ort", orientation);
            logTest("Starting Campaign activity");
            Personaly.getContext().startActivity(intent);
        }
    }

    @Override
    protected void dispose() {
        try {
            logTest("Clear Campaign CACHE");
            // Cancels the per-ad job keys, including the CAMPAIGNS and CAN_VIEW jobs scheduled
            // here, before the base teardown and cache clearing. Exceptions are printed, not
            // thrown.
            JobScheduler.cancel("CAMPAIGNS:" + getAdId(), true);
            JobScheduler.cancel("IMPRESSIONS_FINISHED:" + getAdId(), true);
            JobScheduler.cancel("IMPRESSIONS_STARTED:" + getAdId(), true);
            JobScheduler.cancel("IMPRESSIONS_CLICK:" + getAdId(), true);
            JobScheduler.cancel("CAN_VIEW:" + getAdId(), true);
            JobScheduler.cancel("CAN_REWARD:" + getAdId(), true);
            super.dispose();
            cache.clearAll();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void dispose(@NonNull String placementId) {
        if (TextUtils.isEmpty(placementId)) return;
        // The alarm receiver is stopped for any non-empty id, even when no ad is found or the ad
        // is kept. An ad that is loading or showing stays registered and is not disposed.
        CampaignAlarmReceiver.stop();
        CampaignAd ad = campaignsById.containsKey(placementId) ? campaignsById.get(placementId) : null;
        if (ad != null && !ad.isLoading() && !ad.isShowing()) {
            ad.dispose();
            Logger.logInfoTagged(CampaignAd.TAG, "disposed");
            campaignsById.remove(placementId);
        }
    }
}
