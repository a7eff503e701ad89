/*
 * Turns the native-ad endpoint's JSON reply into a list of PreCachedDataSet objects and can write
 * that list back out as JSON. parse checks the raw response, lets fillFromJson fill the fields
 * inherited from RestResponse, then builds one ad per array entry through fromJson and keeps only
 * those that isInvalid accepts. Each flat ad object is split into the AppInfo, Asset and
 * PrivacyPolicy holders, whose filePath fields fromJson never sets; the file-path getters,
 * updateCreativeType and toJson read them once they are filled. CreativeRequest adds a creative
 * type to the shared request parameters.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.CreativeType;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.UrlMap;

/**
 * Reply of GET /sdk/native: {status, error, ads: [one flat object per native ad]}.
 */
final class AdsResponse extends RestResponse {

    /**
     * Set by parse to the ads that passed isInvalid. On an instance not built by parse it can be
     * null, which toJson writes as an empty array.
     */
    List<PreCachedDataSet> ads;

    /**
     * Null for no answer, an error status or a body that is not JSON; ads that fail isInvalid
     * are left out.
     */
    static AdsResponse parse(RestClient.Response response) {
        // Statuses of 400 or more are rejected here, before any JSON is read, so a failed reply
        // gives null instead of a result carrying an error.
        if (response == null || TextUtils.isEmpty(response.getBody()) || RestClient.Response.isError(response)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response.getBody());
            AdsResponse result = new AdsResponse();
            // The HTTP status becomes the code; the inherited fields then come from the body
            // itself.
            result.code = response.getStatusCode();
            result.fillFromJson(json);
            result.ads = new ArrayList<>();
            JSONArray items = json.optJSONArray("ads");
            // The items != null test in the loop condition turns a missing or non-array "ads" key
            // into an empty list instead of a failure.
            for (int i = 0; items != null && i < items.length(); i++) {
                // optJSONObject gives null for an entry that is not an object; fromJson then
                // returns null and isInvalid drops it.
                PreCachedDataSet ad = PreCachedDataSet.fromJson(items.optJSONObject(i));
                if (!isInvalid(ad)) result.ads.add(ad);
            }
            return result;
        } catch (JSONException e) {
            Logger.logException(e);
            return null;
        }
    }

    static boolean isInvalid(PreCachedDataSet ad) {
        // fromJson sets appInfo on every non-null ad it returns, so for parsed ads the impression
        // id decides. A missing key comes back from optString as "", which isEmpty rejects just
        // like null.
        return ad == null || TextUtils.isEmpty(ad.impressionId) || ad.appInfo == null;
    }

    /**
     * {placementId, ads: [...]}, each ad with the NativeDataSet values, for Unity.
     */
    JSONObject toJson(String placementId) throws JSONException {
        // Output for Unity. Each ad's own toJson can throw JSONException, which stops the whole
        // build.
        JSONObject json = new JSONObject();
        json.put("placementId", placementId);
        JSONArray items = new JSONArray();
        if (ads != null) {
            for (PreCachedDataSet ad : ads) {
                items.put(ad.toJson());
            }
        }
        json.put("ads", items);
        return json;
    }

    /**
     * The base parameters plus the creative type. It is put after super's map is built, so this
     * value replaces any "creativeType" key already in that map.
     */
    static final class CreativeRequest extends AdRequestParams {
        private final String creativeType;

        CreativeRequest(String connectionType, String campaignKey, int limit, String creativeType, List<String> exclude) {
            super(connectionType, campaignKey, limit, exclude);
            this.creativeType = creativeType;
        }

        @Override
        UrlMap<String, Object> toUrlMap() {
            UrlMap<String, Object> map = super.toUrlMap();
            map.put("creativeType", creativeType);
            return map;
        }
    }

    /**
     * iconUrl comes from the server's JSON; iconFilePath is set only once the icon has been
     * cached.
     */
    static final class AppInfo {
        String iconUrl;
        String iconFilePath;
    }

    /**
     * Used for both the image and the video creative: url from the server, filePath once cached.
     */
    static final class Asset {
        String url;
        String filePath;
    }

    /**
     * url and imageUrl come from the server; filePath holds the cached copy.
     */
    static final class PrivacyPolicy {
        String url;
        String imageUrl;
        String filePath;
    }

    /**
     * One native ad. The file paths are file:// URLs of the cached copies, set by
     * DownloadManager.downloadNativeAd.
     */
    static final class PreCachedDataSet implements NativeDataSet {
        /**
         * fromJson does not read this, so it stays null until another step assigns it.
         */
        String placementId;
        /**
         * Reported by wasUsed. Nothing in this class sets it, so it starts false.
         */
        boolean used;
        boolean preCached;
        String impressionId;
        String trackingUrl;
        String appId;
        String adId;
        String appName;
        String appDeveloper;
        String landingPage;
        String appDescription;
        String creativeType;
        String cta;
        float rating;
        long reviews;
        AppInfo appInfo;
        Asset imageAsset;
        Asset videoAsset;
        PrivacyPolicy privacyPolicy;

        /**
         * Null input gives null. A missing string key becomes "" through optString, a missing
         * rating or review count becomes 0, and all four holders are always created.
         */
        static PreCachedDataSet fromJson(JSONObject json) {
            if (json == null) return null;
            PreCachedDataSet ad = new PreCachedDataSet();
            ad.impressionId = json.optString("impressionId");
            ad.trackingUrl = json.optString("trackingUrl");
            ad.appId = json.optString("appId");
            ad.adId = json.optString("adId");
            ad.appName = json.optString("appName");
            ad.appDeveloper = json.optString("appDeveloper");
            ad.landingPage = json.optString("landingPage");
            ad.appDescription = json.optString("appDescription");
            ad.creativeType = json.optString("creativeType");
            ad.cta = json.optString("cta");
            // optDouble gives a double that is narrowed to float, so a server value of 4.7 is
            // stored as 4.7f.
            ad.rating = (float) json.optDouble("rating", 0);
            ad.reviews = json.optLong("reviews");
            ad.appInfo = new AppInfo();
            ad.appInfo.iconUrl = json.optString("iconUrl");
            ad.imageAsset = new Asset();
            ad.imageAsset.url = json.optString("imageUrl");
            ad.videoAsset = new Asset();
            ad.videoAsset.url = json.optString("videoUrl");
            ad.privacyPolicy = new PrivacyPolicy();
            ad.privacyPolicy.url = json.optString("privacyPolicyUrl");
            ad.privacyPolicy.imageUrl = json.optString("privacyPolicyImageUrl");
            return ad;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("impressionId", getImpressionId());
            json.put("trackingUrl", getTrackingUrl());
            json.put("placementId", getPlacementId());
            json.put("appId", getAppId());
            json.put("adId", getAdId());
            json.put("appName", getAppName());
            json.put("appDeveloper", getAppDeveloper());
            json.put("landingPage", getLandingPage());
            json.put("appDescription", getAppDescription());
            json.put("creativeType", getCreativeType());
            json.put("imageUrl", getImageUrl());
            json.put("imageFilePath", getImageFilePath());
            json.put("videoUrl", getVideoUrl());
            json.put("videoFilePath", getVideoFilePath());
            json.put("iconUrl", getIconUrl());
            json.put("iconFilePath", getIconFilePath());
            json.put("privacyPolicyUrl", getPrivacyPolicyUrl());
            json.put("privacyPolicyImageUrl", getPrivacyPolicyImageUrl());
            json.put("privacyPolicyFilePath", getPrivacyPolicyFilePath());
            json.put("cta", getCTA());
            // Widening the float directly would turn 4.7f into 4.699999809265137. Going through
            // Float.toString gives "4.7", which parses back to the double 4.7, so Unity sees the
            // value as it was sent.
            json.put("rating", Double.parseDouble(Float.toString(getRating())));
            json.put("reviews", getReviews());
            json.put("preCached", isPreCached());
            return json;
        }

        /**
         * After caching, the creative is what was cached: a video when there is one, else an
         * image.
         */
        void updateCreativeType() {
            // A cached video wins even when an image was cached too. If neither was cached, the
            // server's creative type is kept.
            if (!TextUtils.isEmpty(getVideoFilePath())) {
                creativeType = CreativeType.VIDEO;
            } else if (!TextUtils.isEmpty(getImageFilePath())) {
                creativeType = CreativeType.IMAGE;
            }
        }

        /**
         * The folder name of the ad's cached files: its ad id, else its impression id.
         */
        String adIdFromInfo() {
            // For example, adId "" with impressionId "abc" gives "abc". fromJson turns a missing
            // adId into "", which isEmpty treats like null.
            return TextUtils.isEmpty(adId) ? impressionId : adId;
        }

        @Override
        public boolean hasData() {
            // This is the inverse of parse's filter, so every ad that parse returns reports true.
            return !isInvalid(this);
        }

        @Override
        public boolean wasUsed() {
            return used;
        }

        @Override
        public String getImpressionId() {
            return impressionId;
        }

        @Override
        public String getTrackingUrl() {
            return trackingUrl;
        }

        @Override
        public String getPlacementId() {
            return placementId;
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public String getAdId() {
            return adId;
        }

        @Override
        public String getAppName() {
            return appName;
        }

        @Override
        public String getAppDeveloper() {
            return appDeveloper;
        }

        @Override
        public String getLandingPage() {
            return landingPage;
        }

        @Override
        public String getAppDescription() {
            return appDescription;
        }

        @Override
        public String getCreativeType() {
            return creativeType;
        }

        @Override
        public String getImageUrl() {
            // The holders are null on an instance that fromJson did not build. This getter, and
            // the other holder getters, return null in that case instead of throwing.
            return imageAsset == null ? null : imageAsset.url;
        }

        @Override
        public String getImageFilePath() {
            return imageAsset == null ? null : imageAsset.filePath;
        }

        @Override
        public String getPrivacyPolicyImageUrl() {
            return privacyPolicy == null ? null : privacyPolicy.imageUrl;
        }

        @Override
        public String getPrivacyPolicyFilePath() {
            return privacyPolicy == null ? null : privacyPolicy.filePath;
        }

        @Override
        public String getVideoUrl() {
            return videoAsset == null ? null : videoAsset.url;
        }

        @Override
        public String getVideoFilePath() {
            return videoAsset == null ? null : videoAsset.filePath;
        }

        @Override
        public String getIconUrl() {
            return appInfo == null ? null : appInfo.iconUrl;
        }

        @Override
        public String getIconFilePath() {
            return appInfo == null ? null : appInfo.iconFilePath;
        }

        @Override
        public String getPrivacyPolicyUrl() {
            return privacyPolicy == null ? null : privacyPolicy.url;
        }

        @Override
        public String getCTA() {
            return cta;
        }

        @Override
        public float getRating() {
            return rating;
        }

        @Override
        public long getReviews() {
            return reviews;
        }

        @Override
        public boolean isPreCached() {
            return preCached;
        }
    }
}
