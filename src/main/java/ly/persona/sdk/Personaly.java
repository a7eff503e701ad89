/*
 * Holds process-wide SDK state: the application context, a shared Config, and a singleton whose
 * presence marks the SDK as initialized. init creates the singleton at once and then continues in
 * a background job. That job sets up the config; its completion runnable loads settings and, when
 * the network is up, fetches ad data and optionally pre-caches video ads. Outcomes reach the
 * InitCallback on the main thread through a Handler. The failure paths in init clear the
 * singleton, so isInitialized turns false and init can be called again.
 */
package ly.persona.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AdSettings;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.JobScheduler;

public final class Personaly {

    /**
     * Volatile because init writes it on the caller's thread, background and main-thread code
     * clear it, and isInitialized reads it from any thread.
     */
    private static volatile Personaly instance;
    private static Context appContext;

    public static final Config CONFIG = new Config();
    public static Personaly getInstance(){
        return instance;
    }

    /**
     * Keeps the application context rather than the one passed in, so the static field holds no
     * activity.
     */
    private Personaly(Context context, String appToken) {
        appContext = context.getApplicationContext();
        CONFIG.setAppId(appToken);
    }

    public interface InitCallback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    public static void init(Context context, String appToken) {
        init(context, appToken, null);
    }

    public static void init(final Context context, final String appToken, final InitCallback callback) {
        // A repeated init is rejected with a warning posted to the main thread, so the callback
        // never runs inside the init call. Setup is not restarted.
        if (isInitialized()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(PersonaError.create(ErrorType.WARNING_INIT, PersonaError.AD_IS_INITIALIZED));
                    }
                }
            });
            return;
        }
        Logger.setConsoleLogging(false);
        Logger.setFileLogging(false);
        // The instance is set before the background work, so isInitialized is already true while
        // setup is still running. isReady additionally requires a session.
        instance = new Personaly(context, appToken);
        Logger.logInfo(String.format("Initialize sdk with appId = %s", appToken));
        JobScheduler.execute(new Runnable() {
            @Override
            public void run() {
                CONFIG.setup(appContext, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdSettings.loadSettings();
                            AdSettings.loadDefaults();
                            AdSettings.applyOverrides();

                            if (RestClient2.isNetworkAvailable(appContext)) {
                                PersonaManager.getInstance().loadAdData();
                                // The callback runs on the main thread after loadAdData. Without a
                                // session it reports "Token is empty"; the instance is cleared
                                // first, with or without a callback, so init can be retried.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                if (callback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                if (PersonaManager.getInstance().hasSession()) {
                                                    callback.onSuccess();
                                                } else {
                                                    instance = null;
                                                    callback.onFailure(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_TOKEN));
                                                }
                                            }
                                        }
                                    });
                                } else if (!PersonaManager.getInstance().hasSession()) {
                                    instance = null;
                                }
                                // Pre-caching runs on this background thread after the callback is
                                // scheduled, whether or not a session was obtained.
                                if (CampaignCache.isCacheEnabled()) {
                                    preCacheAds();
                                }
                            } else {
                                Logger.logError(PersonaError.NO_NETWORK);
                                notifyInitFailure(callback, PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                                instance = null;
                            }
                        } catch (Throwable e) {
                            Logger.logExceptionTagged("init", e);
                            notifyInitFailure(callback, PersonaError.create(ErrorType.ERROR_NETWORK, e));
                            instance = null;
                        }
                    }
                });
            }
        });
    }

    public static void setAutoCaching(boolean enabled) {
        // Only the caching flag changes here. init reads it after ad data is loaded, so it must be
        // set before that point to affect pre-caching.
        CampaignCache.setCacheEnabled(enabled);
    }

    /**
     * Only placements typed rewarded_video or video_interstitial are loaded. Other types are
     * skipped. Because the try wraps the whole loop, one failing placement stops the rest, and the
     * error goes to the client's error report instead of being rethrown.
     */
    private static void preCacheAds() {
        try {
            List<Initialization.Placement> placements = PersonaManager.getInstance().getAdUnits();
            if (CollectionUtils.isNotEmpty(placements)) {
                for (Initialization.Placement placement : placements) {
                    switch (placement.type) {
                        case "rewarded_video":
                        case "video_interstitial":
                            CampaignAd.get(placement.id).load();
                            break;
                    }
                }
            }
        } catch (Throwable throwable) {
            PersonaManager.getInstance().client.reportError(throwable, "Can't preCache ads after initialization");
        }
    }

    public static boolean isInitialized() {
        // Logs the NO_INIT error every time it returns false, so callers such as isReady and ad
        // loading log it too.
        Personaly personaly = getInstance();
        if (personaly == null) {
            Logger.logError(PersonaError.NO_INIT);
            return false;
        }
        return true;
    }

    public static boolean isReady() {
        return isInitialized() && PersonaManager.getInstance().hasSession();
    }

    public static Context getContext() {
        return appContext;
    }

    private static void notifyInitFailure(final InitCallback callback, final Throwable throwable) {
        // With a null callback nothing is posted; the failure is then only visible through the
        // cleared instance and the log.
        if (callback != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(throwable);
                }
            });
        }
    }
}
