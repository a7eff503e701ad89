/*
 * Keeps one AppWall ad per ad id and drives it from request to screen. load checks the SDK and ad
 * state, then schedules a job keyed by the ad id. When the network and a session are present, that
 * job fetches the AppWall entity in a retried task and posts three steps to the main thread in
 * order: a start-loading notice, a loaded or failed notice, and, if loaded, the launch of
 * AppWallActivity. show simply calls load, so each show starts a new fetch. The fetched entity
 * supplies the HTML and impression id the activity reads. dispose cancels the job and drops the
 * entity.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.JobScheduler;

/**
 * Main class for loading AppWall ads.
 */
public class AppWallAd extends AdController<AppWallAd, AdListener> {

    public static final String TAG = "AppWallAd";

    /**
     * Registry shared by get and the static dispose. An entry stays here until the static dispose
     * removes it.
     */
    private static final Map<String, AppWallAd> appWallsById = new ConcurrentHashMap<>();

    /**
     * Gets AppWall instance by ad_id
     *
     * @param adId non null ad_id
     * @return AppWall instance (new or existed)
     */
    public static AppWallAd get(@NonNull String adId) {
        // A null id is stored under the empty key, because ConcurrentHashMap accepts no null keys.
        // An instance made this way later fails load with NO_PLACEMENT_ID.
        if (adId == null) adId = "";
        AppWallAd appWall = appWallsById.containsKey(adId) ? appWallsById.get(adId) : null;
        if (appWall == null) {
            // The unlocked lookup serves the common case. The second lookup, under the class lock,
            // makes two callers racing on a new id share one instance.
            synchronized (AppWallAd.class) {
                appWall = appWallsById.containsKey(adId) ? appWallsById.get(adId) : null;
                if (appWall == null) {
                    appWall = new AppWallAd();
                    appWall.setAdId(adId);
                    appWallsById.put(adId, appWall);
                }
            }
        }
        return appWall;
    }

    /**
     * Entity from the last fetch. It is cleared when a fetch starts and by dispose, and null means
     * nothing is loaded.
     */
    @VisibleForTesting
    protected AppWallEntity mAppWall;

    @VisibleForTesting
    protected AppWallAd() {
        super();
    }

    /**
     * Loads AppWall with currently set ad id
     */
    @Override
    protected void load() {
        // Each refusal below is reported through onFailed, and nothing is scheduled. The checks
        // run in this order, so an uninitialized SDK is reported ahead of a missing id.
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
        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }
        // This job key is the same one dispose cancels.
        JobScheduler.schedule(new JobScheduler.Job("APP_WALL:" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkAvailable(Personaly.getContext())) {
                        if (!PersonaManager.getInstance().hasSession()) {
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            return;
                        }
                        // Posts to the main looper run in the order they were posted. fetchAppWall
                        // runs synchronously between them, so the second and third posts see the
                        // final loaded state.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final AdListener listener = getListener();
                                if (listener != null) listener.onAdStartLoading();
                            }
                        });
                        fetchAppWall();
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
                        // Loading is chained into showing: each successful load immediately tries
                        // to open the wall activity. A failed one was reported just above.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isLoaded()) showAppWall();
                            }
                        });
                    } else onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                } catch (Throwable t) {
                    // Any exception from the network check, the session lookup or the fetch ends
                    // as an internal error tagged loadAd.
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", t));
                }
            }
        });
    }

    /**
     * onStep is repeated while hasNext reports that no entity has arrived yet, with 3 passed to
     * runLoop. The loading flag covers the whole run, and loaded ends true only if an entity
     * arrived.
     */
    private void fetchAppWall() {
        new RepeatTask<AppWallEntity>() {
            @Override
            void onStart() {
                setLoading(true);
                // Clearing first drops any entity from an earlier load, so after a failed fetch
                // getHtml returns null rather than old HTML.
                mAppWall = null;
            }

            @Override
            boolean hasNext() {
                return mAppWall == null;
            }

            @Override
            void onStep() {
                mAppWall = PersonaManager.getInstance().client.fetchAppWall(getAdId());
                final String message = mAppWall == null ? "AppWall is empty" : "Got AppWall entity";
                logTest(message);
            }

            @Override
            void onFinish() {
                setLoading(false);
                setLoaded(mAppWall != null);
                final String message = isLoaded() ? "AppWall caching is finished" : "AppWall caching failed";
                logTest(message);
            }
        }.runLoop(3);
    }

    private void showAppWall() {
        // Network, id, showing state and readiness are checked again at launch time, because they
        // can change between load's checks and this posted step.
        if (!RestClient2.isNetworkAvailable(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
        } else if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
        } else if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
        } else if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
        } else {
            final Intent intent = new Intent(Personaly.getContext(), AppWallActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when the context starting an activity is not
            // an Activity. The extra names the ad for AppWallActivity.getAppWallAd.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("AppWallAd", getAdId());
            Logger.logDebug("Starting AppWall activity");
            Personaly.getContext().startActivity(intent);
        }
    }
    @Override
    final String getHtml() {
        return mAppWall == null ? null : mAppWall.htmlTag;
    }
    @Override
    String getImpressionId() {
        return mAppWall == null ? null : mAppWall.impressionId;
    }

    /**
     * Shows {@link AppWallAd} instance to ad_id which was assigned to it
     */
    @Override
    public void show() {
        load();
    }

    /**
     * Checks ready for showing state of this ad
     *
     * @return boolean state
     */
    @Override
    public boolean isReady() {
        // On top of the base check, readiness requires a loaded entity and a non-empty id.
        return super.isReady() && isLoaded() && !TextUtils.isEmpty(getAdId());
    }

    @Override
    protected void dispose() {
        // Any exception during teardown is printed and swallowed, so callers never see it.
        try {
            logTest("Clear AppWall cache");
            JobScheduler.cancel("APP_WALL:" + getAdId(), true);
            super.dispose();
            mAppWall = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void dispose(@NonNull String adId) {
        if (TextUtils.isEmpty(adId)) return;
        AppWallAd wall = appWallsById.containsKey(adId) ? appWallsById.get(adId) : null;
        // A wall that is still showing is neither disposed nor removed, so the call does nothing
        // while its activity is up. Otherwise, removing the entry makes the next get create a
        // fresh instance.
        if (wall != null && !wall.isShowing()) {
            wall.dispose();
            appWallsById.remove(adId);
            Logger.logInfoTagged(AppWallAd.TAG, "disposed");
        }
    }
}
