package ly.persona.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.JsonUtils;

import org.json.JSONObject;

/**
 * Bridge between Unity 3D scripts and native Java code.
 */
public final class UnityBridge {

    /**
     * Entry point from Unity scripts. setConfig runs first, so Personaly.CONFIG already holds the
     * user fields when init is called. The result reaches gameObject as ConfigureSuccess with an
     * empty message, or ConfigureFailure with error JSON.
     */
    public static void init(final String gameObject, final String accountId, String jsonConfig) {
        if (!hasUnity()) {
            return;
        }
        setConfig(jsonConfig);
        // The application context is passed rather than the activity. UnityPlayer.currentActivity
        // must already be set here, or this line throws.
        Personaly.init(UnityPlayer.currentActivity.getApplicationContext(), accountId,
                new Personaly.InitCallback() {
                    @Override
                    public void onSuccess() {
                        sendUnityMessage(gameObject, "ConfigureSuccess", "");
                        // Pre-caching runs only after a successful init and only while the
                        // campaign cache is enabled.
                        if (CampaignCache.isCacheEnabled()) {
                            preCacheAds(gameObject);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        String jsonError = errorToJson(error);
                        sendUnityMessage(gameObject, "ConfigureFailure", jsonError);
                    }
                });
    }

    /**
     * Attaches a campaign listener to each rewarded_video and video_interstitial ad unit, so that
     * placement's callbacks go to gameObject. No load is started here. Any exception, including a
     * null type reaching the string switch, is logged and stops the remaining ad units.
     */
    private static void preCacheAds(final String gameObject) {
        try {
            List<Initialization.Placement> adUnits = PersonaManager.getInstance().getAdUnits();
            if (CollectionUtils.isNotEmpty(adUnits)) {
                for (Initialization.Placement adUnit : adUnits) {
                    final String placementId = adUnit.id;
                    String placementType = adUnit.type;

                    // Only video placements get a campaign listener attached
                    switch (placementType) {
                        case "rewarded_video":
                        case "video_interstitial":
                            CampaignAd.get(placementId).setListener(createCampaignListener(gameObject, placementId));
                            break;
                        case "app_wall":
                            break;
                        case "native_ad":
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable th) {
            PersonaManager.getInstance().client.reportError(th, "Can't preCache ads after initialization");
        }
    }

    /**
     * Copies dateOfBirth, gender, age and userId into Personaly.CONFIG. Missing keys still
     * overwrite their field, because optString gives "" and optInt gives 0. optInt also accepts
     * numeric strings, so {"age":"25"} sets 25, while {"age":"abc"} sets 0. Null or empty input
     * changes nothing. Malformed JSON throws before any setter runs, so it is printed and ignored
     * with CONFIG unchanged.
     */
    public static void setConfig(String jsonConfig) {
        try {
            if (!TextUtils.isEmpty(jsonConfig)) {
                JSONObject config = new JSONObject(jsonConfig);
                String dateOfBirth = config.optString("dateOfBirth");
                String gender = config.optString("gender");
                int age = config.optInt("age");
                String userId = config.optString("userId");
                Personaly.CONFIG.setDateOfBirth(dateOfBirth);
                Personaly.CONFIG.setGender(gender);
                Personaly.CONFIG.setAge(age);
                Personaly.CONFIG.setUserId(userId);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void setAutoCaching(boolean enabled) {
        Personaly.setAutoCaching(enabled);
    }

    public static boolean isInitialized() {
        return Personaly.isInitialized();
    }

    // AppWall Ad

    public static void appWallShow(final String gameObject, final String placementId) {
        // A null body reaches setServerParams as null, which clears any params left by an earlier
        // show.
        appWallShow(gameObject, placementId, null);
    }

    /**
     * Call from Unity 3D middleware.
     * Show AppWall ad of a given placement.
     *
     * @param gameObject   the specific Unity 3D game's object for callbacks.
     * @param placementId  the placement id of the AppWall ad.
     * @param jsonBodyData json data of request body.
     */
    public static void appWallShow(String gameObject, final String placementId, String jsonBodyData) {
        if (!hasUnity()) {
            return;
        }

        // Null, empty or malformed JSON yields null, not an empty map.
        Map<String, String> eventBodyParams = parseServerParams(jsonBodyData);
        // Params and listener are set before show() so the shown ad carries them. An app wall
        // reports only close and failure back to Unity.
        AppWallAd.get(placementId)
                .setServerParams(eventBodyParams)
                .setListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        String jsonPlacement = placementToJson(placementId);
                        sendUnityMessage(gameObject, "CloseAppWallCallback", jsonPlacement);
                    }

                    @Override
                    public void onAdFailed(Throwable error) {
                        String jsonError = errorToJsonWithPlacement(error, placementId);
                        sendUnityMessage(gameObject, "FailureAppWallCallback", jsonError);
                    }
                })
                .show();
    }

    /**
     * Call from Unity 3D middleware.
     * Check that AppWall ad of a given placement is showing.
     *
     * @param placementId the placement id of the AppWall ad.
     * @return true when AppWall ad is showing.
     */
    public static boolean appWallIsShowing(final String placementId) {
        return AppWallAd.get(placementId).isShowing();
    }

    /**
     * Call from Unity 3D middleware.
     * Check that AppWall ad of a given placement is loaded.
     *
     * @param placementId the placement id of the AppWall ad.
     * @return true when AppWall ad is loaded.
     */
    public static boolean appWallIsReady(final String placementId) {
        return AppWallAd.get(placementId).isReady();
    }

    // Campaign Ad

    /**
     * Call from Unity 3D middleware.
     * Loads Campaign ad.
     *
     * @param gameObject  a specific Unity 3D game's object for individual callbacks.
     * @param placementId the placement id of the Campaign ad.
     */
    public static void campaignLoad(final String gameObject, final String placementId) {
        if (!hasUnity()) {
            return;
        }
        CampaignAd.get(placementId).setListener(createCampaignListener(gameObject, placementId)).load();
    }

    /**
     * Shared by campaignLoad and preCacheAds, so both paths send the same four callbacks. Every
     * message carries placementId, so one gameObject can tell placements apart. A reward message
     * looks like {"placementId":"p1","amount":5}.
     */
    private static AdListener createCampaignListener(final String gameObject, final String placementId) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                String jsonPlacement = placementToJson(placementId);
                sendUnityMessage(gameObject, "PrecacheCampaignCallback", jsonPlacement);
            }

            @Override
            public void onAdClosed() {
                String jsonPlacement = placementToJson(placementId);
                sendUnityMessage(gameObject, "CloseCampaignCallback", jsonPlacement);
            }

            @Override
            public void onAdFailed(Throwable error) {
                String jsonError = errorToJsonWithPlacement(error, placementId);
                sendUnityMessage(gameObject, "FailureCampaignCallback", jsonError);
            }

            @Override
            public void onAdRewarded(Impression impression) {
                String jsonReward = rewardToJson(placementId, impression);
                sendUnityMessage(gameObject, "DidReceiveRewardCampaignCallback", jsonReward);
            }
        };
    }

    /**
     * Call from Unity 3D middleware.
     * Show Campaign ad of a given placement.
     *
     * @param placementId the placement id of the Campaign ad.
     */
    public static void campaignShow(final String placementId) {
        // Shows with no extra server params; any earlier params are cleared.
        campaignShow(placementId, null);
    }

    /**
     * Call from Unity 3D middleware.
     * Show Campaign ad of a given placement.
     *
     * @param placementId  the placement id of the Campaign ad.
     * @param jsonBodyData json data of request body.
     */
    public static void campaignShow(final String placementId, String jsonBodyData) {
        if (!hasUnity()) {
            return;
        }

        // show() attaches no listener here. Unity gets callbacks only through a listener attached
        // earlier by campaignLoad or preCacheAds.
        Map<String, String> eventBodyParams = parseServerParams(jsonBodyData);
        CampaignAd.get(placementId).setServerParams(eventBodyParams).show();
    }

    /**
     * Call from Unity 3D middleware.
     * Checks if Campaign ad can be showed by a given placement.
     *
     * @param gameObject  a specific Unity 3D game's object for individual callbacks.
     * @param placementId the placement id of the Campaign ad.
     */
    public static void campaignCanView(final String gameObject, final String placementId) {
        if (!hasUnity()) {
            return;
        }
        // The answer arrives through a callback, so it goes to Unity as a message such as
        // {"placementId":"p1","canView":true} instead of a return value.
        CampaignAd.get(placementId).canView(new CanViewCallback() {
            @Override
            public void canView(boolean can) {
                String placementJson = canViewToJson(placementId, can);
                sendUnityMessage(gameObject, "CanViewCampaignCallback", placementJson);
            }
        });
    }

    /**
     * Call from Unity 3D middleware.
     * Check that Campaign ad of a given placement is showing.
     *
     * @param placementId the placement id of the Campaign ad.
     * @return true when Campaign ad is showing.
     */
    public static boolean campaignIsShowing(final String placementId) {
        return CampaignAd.get(placementId).isShowing();
    }

    /**
     * Call from Unity 3D middleware.
     * Check that Campaign ad of a given placement is loaded.
     *
     * @param placementId the placement id of the Campaign ad.
     * @return true when Campaign ad is loaded.
     */
    public static boolean campaignIsReady(final String placementId) {
        return CampaignAd.get(placementId).isReady();
    }

    // Offer Wall Ad

    public static void offerWallShow(final String gameObject, final String placementId) {
        // Shows with no extra server params; any earlier params are cleared.
        offerWallShow(gameObject, placementId, null);
    }

    /**
     * Call from Unity 3D middleware.
     * Show Offer Wall ad of a given placement.
     *
     * @param gameObject   the specific Unity 3D game's object for callbacks.
     * @param placementId  the placement id of the Offer Wall ad.
     * @param jsonBodyData json data of request body.
     */
    public static void offerWallShow(String gameObject, final String placementId, String jsonBodyData) {
        if (!hasUnity()) {
            return;
        }

        Map<String, String> eventBodyParams = parseServerParams(jsonBodyData);

        // Unity sends the click id as clickId, and it is renamed to pub_click_id. For example,
        // {"clickId":"abc"} becomes {"pub_click_id":"abc"}. The isNotEmpty check also covers the
        // null map returned for a missing body.
        if (CollectionUtils.isNotEmpty(eventBodyParams) && eventBodyParams.containsKey("clickId")) {
            String clickIdValue = eventBodyParams.get("clickId");
            eventBodyParams.put("pub_click_id", clickIdValue);
            eventBodyParams.remove("clickId");
        }

        OfferWallAd.get(placementId)
                .setServerParams(eventBodyParams)
                .setListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        String jsonPlacement = placementToJson(placementId);
                        sendUnityMessage(gameObject, "CloseOfferWallCallback", jsonPlacement);
                    }

                    @Override
                    public void onAdFailed(Throwable error) {
                        String jsonError = errorToJsonWithPlacement(error, placementId);
                        sendUnityMessage(gameObject, "FailureOfferWallCallback", jsonError);
                    }
                })
                .show();
    }

    /**
     * Call from Unity 3D middleware.
     * Check that Offer Wall ad of a given placement is showing.
     *
     * @param placementId the placement id of the Offer Wall ad.
     * @return true when Offer Wall ad is showing.
     */
    public static boolean offerWallIsShowing(final String placementId) {
        return OfferWallAd.get(placementId).isShowing();
    }

    /**
     * Call from Unity 3D middleware.
     * Check that Offer Wall ad of a given placement is loaded.
     *
     * @param placementId the placement id of the Offer Wall ad.
     * @return true when Offer Wall ad is loaded.
     */
    public static boolean offerWallIsReady(final String placementId) {
        return OfferWallAd.get(placementId).isReady();
    }

    // Popup Offer

    /**
     * Call from Unity 3D middleware.
     * Load Popup Offer ad of a given placement.
     *
     * @param gameObject  the specific Unity 3D game's object for callbacks.
     * @param placementId the placement id of the Popup Offer ad.
     */
    public static void popupOfferLoad(final String gameObject, final String placementId) {
        if (!hasUnity()) {
            return;
        }
        // PrecachePopupOfferCallback carries an empty message, unlike the other load callbacks,
        // which send the placementId.
        PopupOfferAd.get(placementId).setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                sendUnityMessage(gameObject, "PrecachePopupOfferCallback", "");
            }

            @Override
            public void onAdClosed() {
                String jsonPlacement = placementToJson(placementId);
                sendUnityMessage(gameObject, "ClosePopupOfferCallback", jsonPlacement);
            }

            @Override
            public void onAdFailed(Throwable error) {
                String jsonError = errorToJsonWithPlacement(error, placementId);
                sendUnityMessage(gameObject, "FailurePopupOfferCallback", jsonError);
            }
        }).load();
    }

    /**
     * Call from Unity 3D middleware.
     * Show Popup Offer ad of a given placement.
     *
     * @param placementId the placement id of the Popup Offer ad.
     */
    public static void popupOfferShow(String placementId) {
        // Shows with no extra server params; any earlier params are cleared.
        popupOfferShow(placementId, null);
    }

    /**
     * Call from Unity 3D middleware.
     * Show Popup Offer ad of a given placement.
     *
     * @param placementId  the placement id of the Popup Offer ad.
     * @param jsonBodyData json data of request body.
     */
    public static void popupOfferShow(String placementId, String jsonBodyData) {
        if (!hasUnity()) {
            return;
        }

        Map<String, String> eventBodyParams = parseServerParams(jsonBodyData);
        PopupOfferAd.get(placementId).setServerParams(eventBodyParams).show();
    }

    /**
     * Call from Unity 3D middleware.
     * Check that Popup Offer ad of a given placement is showing.
     *
     * @param placementId the placement id of the Popup Offer ad.
     * @return true when Popup Offer ad is showing.
     */
    public static boolean popupOfferIsShowing(final String placementId) {
        return PopupOfferAd.get(placementId).isShowing();
    }

    /**
     * Call from Unity 3D middleware.
     * Check that Popup Offer ad of a given placement is loaded.
     *
     * @param placementId the placement id of the Popup Offer ad.
     * @return true when Popup Offer ad is loaded.
     */
    public static boolean popupOfferIsReady(final String placementId) {
        return PopupOfferAd.get(placementId).isReady();
    }

    // Native Ad

    /**
     * Call from Unity 3D middleware.
     * Load Native ad of a given placement.
     *
     * @param gameObject   the specific Unity 3D game's object for callbacks.
     * @param placementId  the placement id of the Native ad.
     * @param preCaching is pre caching mode.
     * @param creativeType type of creative.
     * @param count        count of creatives to load.
     */
    public static void nativeLoad(final String gameObject, final String placementId,
                                  final Boolean preCaching, final String creativeType, final int count) {
        if (!hasUnity()) {
            return;
        }
        // count is passed unchanged to load. Callbacks go to the gameObject of this call.
        NativeAd
                .get(placementId)
                .setPreCaching(preCaching)
                .setCreativeType(creativeType)
                .setListener(new NativeAdListener() {
                    @Override
                    public void onAdFailed(Throwable error) {
                        String jsonError = errorToJsonWithPlacement(error, placementId);
                        sendUnityMessage(gameObject, "FailureNativeCallback", jsonError);
                    }

                    @Override
                    public void onNativeDataSetLoaded(List<NativeDataSet> list) {
                        // The payload is built from the native data held by
                        // NativeAd.get(placementId), not from the list argument. Any failure while
                        // building it is routed to onAdFailed, so Unity receives
                        // FailureNativeCallback instead of no message at all.
                        try {
                            String jsonsNative = NativeAd.get(placementId).getNative().toJson(placementId).toString();
                            sendUnityMessage(gameObject, "PrecacheNativeCallback", jsonsNative);
                        } catch (Throwable th) {
                            th.printStackTrace();
                            this.onAdFailed(th);
                        }
                    }
                })
                .load(count);
    }

    /**
     * Call from Unity 3D middleware.
     * Report about showing Native impression.
     *
     * @param placementId  the placement id of the Native ad.
     * @param impressionId the impression id of showed native ad.
     */
    public static void reportNativeAdImpressionStarted(String placementId, String impressionId) {
        if (!hasUnity()) {
            return;
        }
        NativeAd.get(placementId).reportImpressionStarted(impressionId);
    }

    /**
     * Call from Unity 3D middleware.
     * Report about native creative clicking.
     *
     * @param placementId  the placement id of the Native ad.
     * @param impressionId the impression id of showed native ad.
     */
    public static void reportNativeAdClicked(String placementId, String impressionId) {
        // Reports the click with no extra server params; any earlier params are cleared.
        reportNativeAdClicked(placementId, impressionId, null);
    }

    /**
     * Call from Unity 3D middleware.
     * Report about native creative clicking.
     *
     * @param placementId  the placement id of the Native ad.
     * @param impressionId the impression id of showed native ad.
     * @param jsonBodyData json data of request body.
     */
    public static void reportNativeAdClicked(String placementId, String impressionId, String jsonBodyData) {
        if (!hasUnity()) {
            return;
        }
        // Params are set before reportAdClicked so that report can carry them.
        Map<String, String> eventBodyParams = parseServerParams(jsonBodyData);
        NativeAd.get(placementId).setServerParams(eventBodyParams).reportAdClicked(impressionId);
    }

    /**
     * Call from Unity 3D middleware.
     * Open Google Play by Android App Id.
     *
     * @param placementId  the placement id of the Native ad.
     * @param androidAppId the android app id of the creative.
     * @param impressionId the impression id of showed native ad.
     */
    public static void openGooglePlayById(String placementId, @NonNull String androidAppId, @NonNull String impressionId) {
        if (!hasUnity()) {
            return;
        }
        // The activity loads the tracking URL of the data set shown under this impression.
        String trackingUrl = null;
        for (NativeDataSet dataSet : NativeAd.get(placementId).getNativeDataSet()) {
            if (impressionId.equals(dataSet.getImpressionId())) trackingUrl = dataSet.getTrackingUrl();
        }
        NativeAd.get(placementId).openGooglePlayById(androidAppId, trackingUrl);
    }

    /**
     * Call from Unity 3D middleware.
     * Report about finishing showing Native impression.
     *
     * @param placementId  the placement id of the Native ad.
     * @param impressionId the impression id of showed native ad.
     */
    public static void reportNativeAdImpressionFinished(String placementId, String impressionId) {
        if (!hasUnity()) {
            return;
        }
        NativeAd.get(placementId).reportImpressionFinished(impressionId);
    }

    static boolean hasUnity() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return true;
    }

    /**
     * UnitySendMessage takes only strings, so every payload is serialized JSON, or "" when there
     * is no data.
     */
    private static void sendUnityMessage(String gameObjectId, String methodName, String message) {
        UnityPlayer.UnitySendMessage(gameObjectId, methodName, message);
    }

    /**
     * A PersonaError gives {"errorCode":..,"errorMessage":..}. Any other throwable gives only
     * errorMessage from toString(), which includes the class name. A null error throws inside the
     * try, so the result is "{}".
     */
    private static String errorToJson(Throwable error) {
        JSONObject errorBody = new JSONObject();

        try {
            if (error instanceof PersonaError) {
                PersonaError personaError = (PersonaError) error;
                errorBody.put("errorCode", personaError.getErrorCode());
                errorBody.put("errorMessage", personaError.getMessage());
            } else {
                errorBody.put("errorMessage", error.toString());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return errorBody.toString();
    }

    /**
     * Same shape as errorToJson, plus placementId on both branches. For a null error the exception
     * hits before placementId is put, so the result is "{}".
     */
    private static String errorToJsonWithPlacement(Throwable error, String placementId) {
        JSONObject errorBody = new JSONObject();

        try {
            if (error instanceof PersonaError) {
                PersonaError personaError = (PersonaError) error;
                errorBody.put("errorCode", personaError.getErrorCode());
                errorBody.put("errorMessage", personaError.getMessage());
                errorBody.put("placementId", placementId);
            } else {
                errorBody.put("errorMessage", error.toString());
                errorBody.put("placementId", placementId);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return errorBody.toString();
    }

    /**
     * Gives {"placementId":"p1"}. A null id removes the key, because JSONObject.put with a null
     * value removes the mapping, so the result is "{}".
     */
    private static String placementToJson(String placementId) {
        JSONObject body = new JSONObject();

        try {
            body.put("placementId", placementId);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return body.toString();
    }

    private static String canViewToJson(String placementId, boolean can) {
        JSONObject body = new JSONObject();

        try {
            body.put("placementId", placementId);
            body.put("canView", can);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return body.toString();
    }

    /**
     * amount is included only when an impression is supplied. A null impression gives just the
     * placementId.
     */
    private static String rewardToJson(String placementId, Impression impression) {
        JSONObject body = new JSONObject();

        try {
            body.put("placementId", placementId);
            if (impression != null) {
                body.put("amount", impression.getRewardedAmount());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return body.toString();
    }

    /**
     * Returns null, not an empty map, for null, empty or malformed input. Callers pass the result
     * straight to setServerParams.
     */
    private static Map<String, String> parseServerParams(String jsonBodyData) {
        Map<String, String> eventBodyParams = null;
        try {
            if (!TextUtils.isEmpty(jsonBodyData)) {
                eventBodyParams = JsonUtils.toStringMap(new JSONObject(jsonBodyData));
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return eventBodyParams;
    }

}
