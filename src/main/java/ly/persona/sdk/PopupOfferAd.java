/*
 * Manages popup offers per placement id in two phases. load downloads a page template; show
 * fetches an offer, caches it into that template and opens PopupOfferActivity. Both phases check
 * state on the caller's thread, then do network work in a background job named POPUP_OFFER plus
 * the placement id, and post results to the listener on the main thread. Each phase uses a
 * RepeatTask limited to three rounds, and the loading and loaded flags they set drive isReady. The
 * offer and template fields are shared by these jobs, the activity and dispose, which cancels the
 * job before clearing them.
 */
package ly.persona.sdk;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.JobScheduler;

/**
 * @hide
 *
 */
public class PopupOfferAd extends AdController<PopupOfferAd, AdListener> {

    public static final String TAG = "PopupOfferAd";

    /**
     * One instance per placement id; a concurrent map, since reads and removals happen outside
     * the class lock that guards creation.
     */
    private static final Map<String, PopupOfferAd> popupOfferCache = new ConcurrentHashMap<>();

    /**
     * A null id becomes the empty key, which fails every id check. The unlocked lookup avoids the
     * lock once an instance exists. The locked re-check prevents two instances for one id.
     */
    public static PopupOfferAd get(@NonNull String placementId) {
        if (placementId == null) {
            placementId = "";
        }

        PopupOfferAd result = popupOfferCache.containsKey(placementId) ? popupOfferCache.get(placementId) : null;
        if (result == null) {
            synchronized (PopupOfferAd.class) {
                PopupOfferAd popupOffer = popupOfferCache.containsKey(placementId) ? popupOfferCache.get(placementId) : null;
                if (popupOffer == null) {
                    popupOffer = new PopupOfferAd();
                    popupOffer.setAd(placementId);
                    popupOfferCache.put(placementId, popupOffer);
                }
                result = popupOffer;
            }
        }
        return result;
    }

    /**
     * popupOffer is filled by the show phase and popupTemplate by the load phase. showAd needs the
     * template, and launching needs the offer.
     */
    private PopupOffer popupOffer;
    private String popupTemplate;

    @VisibleForTesting
    protected PopupOfferAd() {

    }

    @Override
    @RequiresPermission(Manifest.permission.INTERNET)
    public void load() {
        // Validates in order and reports only the first failure. Work then moves to a background
        // job named POPUP_OFFER with the placement id, so that dispose can cancel it alone.
        if (!Personaly.isInitialized()) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
        } else if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
        } else if (isLoading()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
        } else if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
        } else {
            JobScheduler.execute(new JobScheduler.Job("POPUP_OFFER:" + getAdId(), 0, "") {
                @Override
                public void run() {
                    try {
                        if (RestClient2.isNetworkAvailable(Personaly.getContext())) {
                            PersonaManager manager = PersonaManager.getInstance();
                            if (!manager.hasSession()) {
                                // A missing session is reported as NO_INIT, even though
                                // Personaly.isInitialized passed on the caller's thread.
                                onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            } else {
                                // The start notification is posted before loadPopupTemplate blocks,
                                // so it reaches the main thread ahead of the loaded or failed
                                // result.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AdListener listener = getListener();
                                        if (listener != null) {
                                            listener.onAdStartLoading();
                                        }
                                    }
                                });
                                // Blocks this background thread for up to three template
                                // downloads.
                                loadPopupTemplate();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AdListener listener = getListener();
                                        if (listener != null) {
                                            if (isLoaded()) {
                                                listener.onAdLoaded();
                                            } else {
                                                // This failure is a plain RuntimeException, not a
                                                // PersonaError.create error like the other paths.
                                                listener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                            }
                                        }
                                        // Loading is cleared again here even though onFinish
                                        // already cleared it, so the flag is false once the
                                        // listener has been told.
                                        setLoading(false);
                                    }
                                });
                            }
                        } else {
                            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                        }
                    } catch (Throwable throwable) {
                        onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", throwable));
                    }
                }
            });
        }
    }

    /**
     * Makes up to three attempts to obtain the popup page template, stopping early once one is
     * non-empty. The ad counts as loaded only if a template was obtained.
     */
    private void loadPopupTemplate() {
        new RepeatTask<String>() {
            @Override
            void onStart() {
                // A new load discards any offer fetched earlier, so isReady stays false until show
                // fetches an offer again.
                popupOffer = null;
                setLoading(true);
                setLoaded(false);
                popupTemplate = null;
            }

            @Override
            boolean hasNext() {
                return TextUtils.isEmpty(popupTemplate);
            }

            @Override
            void onStep() {
                popupTemplate = DownloadManager.downloadRewardedPopupHtml();
            }

            @Override
            void onFinish() {
                setLoading(false);
                // For example, if all three downloads return empty, loaded stays false and the
                // listener later gets NO_ADVERTISE.
                setLoaded(!TextUtils.isEmpty(popupTemplate));
            }
        }.runLoop(3);
    }

    /**
     * show requires the template from load(); the offer itself is fetched here, and the activity
     * launches only if the download succeeded.
     */
    private synchronized void showAd() {
        // Synchronized makes the checks on one instance run one at a time. The job they schedule
        // runs later, outside the lock.
        if (!Personaly.isInitialized()) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
        } else if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
        } else if (isLoading()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
        }  else if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
        }  else if (TextUtils.isEmpty(popupTemplate)) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.USE_LOAD_AD));
        } else {
            JobScheduler.execute(new JobScheduler.Job("POPUP_OFFER:" + getAdId(), 0, "") {
                @Override
                public void run() {
                    try {
                        if (RestClient2.isNetworkAvailable(Personaly.getContext())) {
                            if (!PersonaManager.getInstance().hasSession()) {
                                onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            } else {
                                // Blocks this thread for up to three rounds of fetching and
                                // caching. It resets and then sets the loaded flag that the posted
                                // runnable reads.
                                fetchPopupOffer();
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isLoaded()) {
                                            // launchActivity repeats the network, id, showing and
                                            // readiness checks on the main thread, because state
                                            // may have changed while the job ran.
                                            launchActivity();
                                        } else {
                                            AdListener listener = getListener();
                                            if (listener != null) {
                                                listener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                        }
                    } catch (Throwable throwable) {
                        onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", throwable));
                    }
                }
            });
        }
    }

    private void fetchPopupOffer() {
        new RepeatTask<PopupOffer>() {
            @Override
            void onStart() {
                popupOffer = null;
                setLoading(true);
                // Reusing the loaded flag means the template phase's result is overwritten. From
                // here on, loaded reflects whether an offer was cached.
                setLoaded(false);
            }

            @Override
            boolean hasNext() {
                // Another round is wanted while no offer has arrived or the last popup download
                // did not succeed.
                return popupOffer == null || !finished;
            }

            @Override
            void onStep() {
                popupOffer = PersonaManager.getInstance().client.fetchPopupOffers(getAdId());
                // Caching is tried only when both a template and an offer exist. If the fetch
                // returns null, the round leaves finished as it was.
                if (popupTemplate != null && popupOffer != null) {
                    logTest("Got Popup Offers");
                    logTest("Try to cache Popup Offers");

                    finished = DownloadManager.downloadPopup(popupTemplate, popupOffer);
                }
            }

            @Override
            void onFinish() {
                // Loaded mirrors the last download result. For example, an offer fetched in all
                // three rounds but never cached leaves loaded false, so show reports NO_ADVERTISE.
                setLoaded(finished);
                setLoading(false);

                String message = isLoaded()
                        ? "Popup Offers caching is finished"
                        : "Popup Offers caching failed";
                logTest(message);
            }
        }.runLoop(3);
    }

    @Override
    String getImpressionId() {
        // Null before an offer is fetched, after a reload, and after dispose. The activity then
        // reports its impression with null.
        return popupOffer != null ? popupOffer.impressionId : null;
    }

    @Override
    String getHtml() {
        // The activity loads the offer's target URL as its page. It is null while the offer is
        // invalid.
        return PopupOffer.isValidOffer(popupOffer) ? popupOffer.offer.getTargetUrl() : null;
    }

    String getTrackingUrl() {
        return PopupOffer.isValidOffer(popupOffer) ? popupOffer.trackingUrl : null;
    }

    @VisibleForTesting()
    protected PopupOffer getPopupOffer() {
        return popupOffer;
    }

    @VisibleForTesting()
    protected void setPopupOffer(final PopupOffer value) {
        popupOffer = value;
    }

    @Override
    public boolean isReady() {
        // The last test reads popupOffer.offer only after the earlier ones pass, because && stops
        // at the first false.
        return Personaly.isInitialized() && isLoaded() && !isLoading() && PopupOffer.isValidOffer(popupOffer)
                && !TextUtils.isEmpty(getAdId()) && !TextUtils.isEmpty(popupOffer.offer.getTargetUrl());
    }

    @Override
    public void show() {
        showAd();
    }

    /**
     * Popup offers give no reward, so this hook does nothing.
     */
    @Override
    protected void justRewardUser() {

    }

    /**
     * Runs on the main thread from show's posted callback. The start uses the application context,
     * which is why NEW_TASK is added.
     */
    private void launchActivity() {
        if (!RestClient2.isNetworkAvailable(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
        }  else if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
        } else if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.AD_IS_SHOWING));
        } else if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
        } else {
            Intent intent = new Intent(Personaly.getContext(), PopupOfferActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(PopupOfferAd.TAG, getAdId());
            logTest("Starting popup offers activity");
            Personaly.getContext().startActivity(intent);
        }
    }

    @Override
    protected void dispose() {
        try {
            logTest("Clear Popup Offers cache");
            // This placement's pending POPUP_OFFER job is cancelled before state is cleared, so a
            // running job cannot refill the fields afterwards.
            JobScheduler.cancel("POPUP_OFFER:" + getAdId(), true);

            // Base state is cleared before the offer and template, so isReady is false from that
            // point on.
            super.dispose();
            popupOffer = null;
            popupTemplate = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void dispose(@NonNull String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        PopupOfferAd popupOffer = popupOfferCache.containsKey(placementId) ? popupOfferCache.get(placementId) : null;
        // Unlike the offer wall, a loading instance is also kept. Dispose is skipped while a job
        // is running or the popup is open, and the instance stays cached.
        if (popupOffer != null && !popupOffer.isLoading() && !popupOffer.isShowing()) {
            popupOffer.dispose();
            popupOfferCache.remove(placementId);
            Logger.logInfoTagged(TAG, "disposed");
        }
    }
}
