/*
 * Keeps one offer-wall ad per app id and builds the page address that OfferWallActivity displays.
 * get creates instances under a double-checked lock on the class. show validates network, id,
 * showing and ready state, then starts OfferWallActivity with the app id as an extra; that
 * activity calls get with the same id to reach this instance. getHtml builds the address from the
 * app id, user id, advertising id, locale and an optional click id taken from the server params.
 * dispose drops an instance only when it is not showing.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.UrlUtils;

/**
 * @hide
 *
 */
public final class OfferWallAd extends AdCore<OfferWallAd, AdListener> {

    public static final String TAG = "OfferWallAd";

    /**
     * Holds one instance per app id. A concurrent map, since get, dispose and the writes under
     * the class lock run on any thread.
     */
    private static final Map<String, OfferWallAd> adCache = new ConcurrentHashMap<>();

    /**
     * A null id becomes the empty key, so callers always get an instance, but that instance fails
     * isReady. The unlocked first lookup avoids the lock once an instance exists. The second
     * lookup inside the lock stops two threads from both creating an instance for the same id.
     */
    public static OfferWallAd get(@NonNull String appId) {
        if (appId == null) {
            appId = "";
        }

        OfferWallAd result = adCache.containsKey(appId) ? adCache.get(appId) : null;
        if (result == null) {
            synchronized (OfferWallAd.class) {
                OfferWallAd offerWall = adCache.containsKey(appId) ? adCache.get(appId) : null;
                if (offerWall == null) {
                    offerWall = new OfferWallAd();
                    offerWall.setAdId(appId);
                    adCache.put(appId, offerWall);
                }
                result = offerWall;
            }
        }
        return result;
    }

    @VisibleForTesting
    protected OfferWallAd() {

    }

    /**
     * Nothing is fetched ahead of time. The page address is built and loaded only when the
     * activity opens.
     */
    @Override
    protected void load() {
    }

    @Override
    final String getHtml() {

        // Returns a full address rather than markup: an environment request for this path with the
        // query map attached as URL parameters.
        EnvironmentRequest request = new EnvironmentRequest(Environment.PERSONA, "/androidwidget/");
        request.setUrlParams(generateQueryMap());
        String url = request.getFullUrl();
        Logger.logDebugTagged(TAG, url);
        return url;
    }

    @VisibleForTesting
    protected UrlMap<String, Object> generateQueryMap() {

        UrlMap<String, Object> params = new UrlMap<>();
        // Any exception while collecting parameters is printed and swallowed, so the map keeps
        // whatever was added before it. For example, if the locale lookup throws, appid, userid
        // and google_aid are still sent.
        try {
            Config config = Personaly.CONFIG;
            params.put("appid", getAdId());
            params.put("userid", config.getUserId());
            params.put("google_aid", config.getAdvertisingId());
            params.put("locale", UrlUtils.getLocale(Personaly.getContext()));
            Map<String, String> extraParams = getServerParams();
            if (CollectionUtils.isNotEmpty(extraParams) && extraParams.containsKey("pub_click_id")) {
                String value = extraParams.get("pub_click_id");
                // A click id is passed on only if it is non-empty and at most 32 characters. A
                // 33-character value is dropped whole, not truncated.
                if (!TextUtils.isEmpty(value) && value.length() <= 32) {
                    params.put("pub_click_id", value);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return params;
    }

    @Override
    public void show() {
        // The checks run in order and report only the first failure. For example, with no network,
        // an empty id is never reported.
        if (!RestClient2.isNetworkAvailable(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
        } else if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_OFFERS_APP_ID));
        } else if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
        } else if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
        } else {
            Intent intent = new Intent(Personaly.getContext(), OfferWallActivity.class);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(OfferWallAd.TAG, getAdId());
            logTest("Starting offers activity");
            Personaly.getContext().startActivity(intent);
        }
    }

    @Override
    public boolean isReady() {
        // Adds a non-empty id to the base readiness rule, so the empty-key instance made for a
        // null id is never ready.
        return super.isReady() && !TextUtils.isEmpty(getAdId());
    }

    public static void dispose(@NonNull String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        OfferWallAd offerWall = adCache.containsKey(appId) ? adCache.get(appId) : null;
        // A showing instance stays cached, so the open activity's get(appId) still returns the
        // same object.
        if (offerWall != null && !offerWall.isShowing()) {
            offerWall.dispose();
            adCache.remove(appId);
            Logger.logInfoTagged(TAG, "disposed");
        }
    }
}
