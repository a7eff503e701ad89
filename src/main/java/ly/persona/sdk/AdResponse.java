/*
 * Turns an ad-server JSON body into an AdResponse holding Campaign objects keyed by an int derived
 * from each campaign's hash, with end cards parsed alongside. parseResponse reads the top-level
 * fields and passes each element of the data array to Campaign.parseCampaign. That method in turn
 * calls EndCard.parseEndCards on the same JSON object. Campaign also carries the state used after
 * parsing: a shown flag, lazily cached rewarded-video checks, and helpers that find cached files
 * by the hash and read the cached page with the impression id filled in. Parse failures are
 * printed and give null instead of an exception.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.Impression;
import ly.persona.sdk.util.AdSettings;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdResponse extends RestResponse {

    /**
     * Keyed by Campaign.getId(). It is null when the body has no data field, and empty when data
     * is present but no element parsed.
     */
    public SparseArray<Campaign> campaigns;

    /**
     * Copied from numOfCampaigns and never checked against campaigns.size(); it is 0 when the
     * field is absent.
     */
    public int campaignCount;

    /**
     * Returns null for a null response, an empty body, or any throwable during parsing. That
     * includes a data element that is not a JSON object, so one bad element discards the whole
     * response.
     */
    static AdResponse parseResponse(final RestClient.Response response) {
        if (response == null || TextUtils.isEmpty(response.getBody())) return null;
        try {
            final JSONObject obj = new JSONObject(response.getBody());
            final AdResponse apiResponse = new AdResponse();
            apiResponse.code = response.getStatusCode();
            apiResponse.fillFromJson(obj);
            apiResponse.campaignCount = obj.optInt("numOfCampaigns");

            if (obj.has("data")) {
                final JSONArray data = obj.getJSONArray("data");
                apiResponse.campaigns = new SparseArray<>();
                JSONObject item;
                for (int i = 0; i < data.length(); i++) {
                    item = (JSONObject) data.get(i);
                    final Campaign campaign = Campaign.parseCampaign(item);
                    // Campaigns whose hash strings are equal get the same id, so the later one
                    // replaces the earlier in the array.
                    if (campaign != null) apiResponse.campaigns.append(campaign.getId(), campaign);
                }
            }

            return apiResponse;
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Only type, impressionId and hash are checked. Parsing stores an empty string for each absent
     * field, so a campaign missing any of the three fails here.
     */
    public static boolean isValidCampaign(final Campaign campaign) {
        return campaign != null
                && !TextUtils.isEmpty(campaign.type)
                && !TextUtils.isEmpty(campaign.impressionId)
                && !TextUtils.isEmpty(campaign.hash);
    }

    static class EndCard {
        public String url;
        public List<String> assets;

        public EndCard(final String url) {
            this.url = url;
        }

        /**
         * Builds one EndCard per non-empty string in endUrl, then gives card i the string list at
         * endAssets[i]. A null object gives null; otherwise the result is a list, possibly empty.
         * If endAssets holds fewer arrays than there are cards, the throw is caught and the list
         * is returned with only the earlier cards' assets set.
         */
        private static List<EndCard> parseEndCards(final JSONObject object) {
            List<EndCard> endCards = null;
            if (object != null) try {
                endCards = new ArrayList<>();

                if (object.has("endUrl") && !object.isNull("endUrl")) {
                    final JSONArray endUrl = object.getJSONArray("endUrl");
                    final List<String> urls = JsonUtils.toStringList(endUrl);
                    if (CollectionUtils.isNotEmpty(urls)) {
                        for (final String url : urls) {
                            if (TextUtils.isEmpty(url)) continue;
                            final EndCard endCard = new EndCard(url);
                            endCards.add(endCard);
                        }
                    }
                }

                if (object.has("endAssets") && !object.isNull("endAssets")) {
                    final JSONArray assetsArray = object.getJSONArray("endAssets");
                    EndCard ec;
                    for (int i = 0; i < endCards.size(); i++) {
                        ec = endCards.get(i);
                        ec.assets = JsonUtils.toStringList(assetsArray.getJSONArray(i));
                    }
                }
            } catch (final Throwable t) {
                t.printStackTrace();
            }
            return endCards;
        }
    }

    /**
     * One ad as parsed from the response, plus runtime state; its ids and cache directories are
     * all derived from the hash string.
     */
    public static class Campaign {
        public String impressionId;

        public String hash;

        /**
         * The hash of the campaign is used as its id.
         *
         * @return hash code of the campaign hash
         */
        public int getId() {
            // Distinct hash strings can still share an id, since this is String.hashCode.
            return hash.hashCode();
        }

        String getHash() {
            return hash;
        }

        public String campaignId;

        public String videoUrl;
        public String zippedUrl;

        public String type;

        public String tag;

        /**
         * Names the campaign's directory under both the playable and the video cache dirs; the
         * same value as getHash().
         */
        String getCacheKey() {
            return this.hash;
        }

        public String androidPackageId;

        @Deprecated
        public String trackingUrl;
        public String preparedTrackingUrl;
        public String md5;

        // Rewarded Video
        public String adUnitType;
        public String rewardMethod;
        public int rewardAmount;

        // Playable
        public String baseUrl;
        public String customImage;
        public String orientation;
        public List<String> playableUrls;
        public List<EndCard> endCards;

        public String getPreparedTrackingUrl() {
            return preparedTrackingUrl;
        }

        private String dirPath;

        /**
         * Recomputes the path under the playable dir on every call and stores it in dirPath before
         * returning it.
         */
        String getDirectory() {
            dirPath = AdSettings.getPath(new File(AdSettings.playableDir(), getCacheKey()));
            return dirPath;
        }

        /**
         * Reads the page AdSettings finds in this hash's video directory and fills in the
         * impression id. On any throwable, file is returned as it stood at that point: null if the
         * read failed, or the raw content if only the injection failed.
         */
        String readIndexHtml() {
            String file = null;
            try {
                final File fileDir = new File(AdSettings.videoDir(), getCacheKey());
                file = AdSettings.readFile(AdSettings.getFile(fileDir));
                file = injectImpressionId(file, impressionId);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return file;
        }

        private String injectImpressionId(final String content, final String impressionId) {
            // Replaced literally, so a '$' or '\' in impressionId is kept as it is.
            return content.replace("{{impressionId}}", impressionId);
        }

        private boolean shown;

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }

        public String getAndroidPackageId() {
            return androidPackageId;
        }

        /**
         * optString stores an empty string for each missing string field, and optInt stores 0 for
         * a missing rewardAmount, so playableUrls is the field left null when absent. A throw
         * part-way is printed, and the partly filled campaign is still returned.
         */
        private static Campaign parseCampaign(final JSONObject obj) {
            Campaign campaign = null;
            if (obj != null) try {
                campaign = new Campaign();
                campaign.impressionId = obj.optString("impressionId");
                campaign.campaignId = obj.optString("campaignId");
                campaign.hash = obj.optString("hash");
                campaign.videoUrl = obj.optString("videoUrl");
                campaign.zippedUrl = obj.optString("zippedUrl");
                campaign.trackingUrl = obj.optString("trackingUrl");
                campaign.preparedTrackingUrl = obj.optString("preparedTrackingUrl");
                campaign.md5 = obj.optString("md5");
                campaign.type = obj.optString("type");
                campaign.tag = obj.optString("tag");
                campaign.androidPackageId = obj.optString("androidPackageId");

                // Rewarded Video
                campaign.adUnitType = obj.optString("adUnitType");
                campaign.rewardAmount = obj.optInt("rewardAmount");
                campaign.rewardMethod = obj.optString("rewardMethod");

                // Playable
                campaign.baseUrl = obj.optString("baseUrl");
                campaign.customImage = obj.optString("customImage");
                campaign.orientation = obj.optString("orientation");

                if (obj.has("playableAssetsUrls") && !obj.isNull("playableAssetsUrls")) {
                    campaign.playableUrls = JsonUtils.toStringList(obj.getJSONArray("playableAssetsUrls"));
                }

                campaign.endCards = EndCard.parseEndCards(obj);
            } catch (final Throwable t) {
                t.printStackTrace();
            }
            return campaign;
        }

        /**
         * Null until the first isRewardedVideo call. After that the answer is fixed, even if
         * adUnitType changes.
         */
        private Boolean rewardedVideoCache;

        final boolean isRewardedVideo() {
            if (rewardedVideoCache == null) {
                rewardedVideoCache = false;
                if (!TextUtils.isEmpty(adUnitType))
                    rewardedVideoCache = adUnitType.equalsIgnoreCase("rewarded_video");
            }
            return rewardedVideoCache;
        }

        /**
         * True only when rewardMethod equals client, ignoring case; an empty or null value gives
         * false.
         */
        public final boolean isClientReward() {
            return !TextUtils.isEmpty(rewardMethod)
                    ? rewardMethod.equalsIgnoreCase("client")
                    : false;
        }

        /**
         * Cached the same way as rewardedVideoCache, but from type, compared with rewardedVideo.
         */
        private Boolean rewardedVideoTypeCache;

        final boolean isRewardedVideoType() {
            if (rewardedVideoTypeCache == null) {
                rewardedVideoTypeCache = false;
                if (!TextUtils.isEmpty(type))
                    rewardedVideoTypeCache = type.equalsIgnoreCase("rewardedVideo");
            }
            return rewardedVideoTypeCache;
        }

        final Impression toImpression() {
            return new Impression(impressionId, type, rewardMethod, adUnitType, rewardAmount);
        }
    }

}
