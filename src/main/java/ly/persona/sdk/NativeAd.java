/*
 * Loads native ad campaigns for one placement and binds them into a layout supplied by the app.
 * One NativeAd per placement id lives in a static registry, reached through get and removed by the
 * static dispose. load validates its input on the calling thread and marks the instance as
 * loading. It then fetches on a JobScheduler worker through loadNative and posts the start and
 * result callbacks to the main thread. The response kept in mNative backs getNativeDataSet and
 * isReady, while populateNativeAdLayout fills a NativeAdLayout from one data set and wires
 * impression, click and privacy-policy handling; a click ends in openGooglePlayById, which starts
 * NativeAdActivity.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.util.BitmapDecoder;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.JobScheduler;
import ly.persona.sdk.util.UrlUtils;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;

public class NativeAd extends AdController<NativeAd, NativeAdListener> {
    static final String TAG = "NativeAd";
    @VisibleForTesting
    protected AdsResponse mNative;
    /**
     * Sent with each fetch. setCreativeType only lets it become all, image or video.
     */
    private String creativeType = "all";
    /**
     * Stays null until setPreCaching or the first load sets it. When true, loadNative downloads
     * the files of every data set right after fetching.
     */
    private Boolean preCaching;
    /**
     * Keeps one instance per placement id. It is a concurrent map so the unlocked lookup in get
     * can run alongside writes.
     */
    private static final Map<String, NativeAd> adRegistry = new ConcurrentHashMap<>();


    public static NativeAd get(@NonNull final String placementId) {
        // A null id is registered under the empty string instead of failing.
        final String _placementId = placementId == null ? "" : placementId;

        // Unlocked first check on the concurrent registry; the locked second check below is what
        // stops two callers from creating duplicate instances.
        NativeAd ad = adRegistry.containsKey(_placementId) ? adRegistry.get(_placementId) : null;
        if (ad == null) {

            synchronized (NativeAd.class) {
                if (adRegistry.containsKey(_placementId)) {
                    ad = adRegistry.get(_placementId);
                }
                if (ad == null) {
                    ad = new NativeAd();
                    ad.setAdId(_placementId);
                    adRegistry.put(_placementId, ad);
                }

            }
        }
        return ad;
    }

    @VisibleForTesting
    protected NativeAd() {
    }

    @Override
    public void load() {
        load(1);
    }

    /**
     * @param numOfCampaigns from 1 to 5
     */
    @RequiresPermission("android.permission.INTERNET")
    public void load(final int numOfCampaigns) {

        // Only the first load decides pre-caching when none was set: a count of 1 turns it on,
        // while load(3) sets it to false, and that value also holds for every later load.
        if (preCaching == null) {
            preCaching = numOfCampaigns == 1;
        }

        int _numOfCampaigns = numOfCampaigns;
        // Out-of-range counts are reported through onFailed, then clamped, and the load goes on: 0
        // becomes 1 and 8 becomes 5.
        if (numOfCampaigns < 1) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, "numOfCampaigns should be > 0"));
            _numOfCampaigns = 1;
        }

        if (numOfCampaigns > 5) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, "numOfCampaigns should be <= 5"));
            _numOfCampaigns = 5;
        }

        // These checks fail before the loading flag is touched, so a failed precondition never
        // leaves a load marked as running.
        if (!Personaly.isInitialized()) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }

        // Rejects overlapping loads. The loading flag is set here, before the worker starts, so a
        // second quick call sees it.
        if (isLoading()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
            return;
        }
        setLoading(true);

        final int finalNumOfCampaigns = _numOfCampaigns;
        // Everything below runs on a worker thread. The loading flag set above stays true until
        // loadNative's finish step or one of the failure branches clears it.
        JobScheduler.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    if (RestClient2.isNetworkAvailable(Personaly.getContext())) {

                        // The flag must be cleared here because loadNative, which would otherwise
                        // clear it, is never reached.
                        if (!PersonaManager.getInstance().hasSession()) {
                            setLoading(false);
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            return;
                        }

                        // Both callbacks go through one main-looper Handler and are posted in
                        // order, so onAdStartLoading is delivered before the result posted after
                        // loadNative.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NativeAdListener listener = getListener();
                                if (listener != null) {
                                    listener.onAdStartLoading();
                                }
                            }
                        });

                        /**
                         * Native case
                         **/
                        loadNative(finalNumOfCampaigns);


                        // loadNative runs synchronously on this worker, so isLoaded already
                        // reflects its outcome when this runs. Listeners get onAdLoaded plus the
                        // data sets, or onAdFailed with NO_ADVERTISE.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NativeAdListener listener = getListener();
                                if (listener != null) {
                                    if (isLoaded()) {
                                        listener.onAdLoaded();
                                        listener.onNativeDataSetLoaded(getNativeDataSet());
                                    } else {
                                        listener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                    }

                                }
                            }
                        });
                    } else {
                        // Without a network both flags are reset, so a later load is not rejected
                        // as busy.
                        setLoading(false);
                        setLoaded(false);
                        onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    }

                } catch (final Throwable e) {
                    // Any throwable in the worker, including one from loadNative, resets both
                    // flags and is reported as an internal error.
                    setLoading(false);
                    setLoaded(false);
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                }
            }
        });

    }

    private void loadNative(final int numOfCampaigns) {
        // Drives fetch steps through RepeatTask, with 3 passed to runLoop. hasNext ends the steps
        // once a non-empty response has been taken.
        new RepeatTask<AdsResponse>() {
            @Override
            void onStart() {
                setLoading(true);
                // Clearing mNative makes isReady false for the whole reload, so stale data sets
                // are not offered meanwhile.
                finished = false;
                mNative = null;
            }

            @Override
            boolean hasNext() {
                return !finished;
            }

            @Override
            void onStep() {
                // A response stored by setData in an earlier step is reused instead of fetching
                // again. A null fetch returns without storing anything, so the next step fetches
                // anew.
                AdsResponse ads = getData();
                if (ads == null) {
                    ads = PersonaManager.getInstance().client.fetchNative(getAdId(), numOfCampaigns, creativeType, new ArrayList<>());
                    if (ads == null) {
                        return;
                    }
                    setData(ads);
                }
                // Only a non-empty ads list counts: it is published to mNative and marks the task
                // finished.
                if (CollectionUtils.isNotEmpty(ads.ads)) {
                    mNative = ads;
                    logTest("Got Native entity");
                    for (AdsResponse.PreCachedDataSet dataSet : ads.ads) {
                        // preCaching is unboxed here; when it was null, load sets it before this
                        // code runs.
                        if (preCaching) {
                            logTest("Try to cache native ad");
                            DownloadManager.downloadNativeAd(dataSet);
                        }
                        // Tagging each data set with the placement lets populateNativeAdLayout
                        // find this instance again through get.
                        dataSet.placementId = getAdId();
                    }
                    finished = true;
                }
            }

            @Override
            void onFinish() {
                // The loaded state mirrors whether a non-empty response arrived. For example, if
                // every fetch returned null, it stays false.
                setLoading(false);
                setLoaded(finished);
                logTest(isLoaded() ? "Native caching is finished" : "Native caching failed");
            }
        }.runLoop(3);
    }

    public NativeAd setCreativeType(String type) {
        // The match ignores case. Anything else, including null or empty, keeps the current value,
        // so with the default, setCreativeType("gif") leaves "all" in place.
        if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("image") || type.equalsIgnoreCase("video"))) {
            this.creativeType = type;
        }
        return this;
    }

    public NativeAd setPreCaching(Boolean preCaching) {
        this.preCaching = preCaching;
        return this;
    }

    public boolean isPreCaching() {
        // Reports false while the value is still null, that is, before any setter call or load.
        return preCaching != null ? preCaching : false;
    }

    @Override
    protected void show() {
    }

    public final List<NativeDataSet> getNativeDataSet() {
        // mNative is read once into a local, so a concurrent reload or dispose cannot change it
        // mid-copy. Each call returns a new list, which is empty when nothing is loaded.
        final AdsResponse ads = mNative;

        List<NativeDataSet> list = new ArrayList<>();

        if (ads != null) {
            if (CollectionUtils.isNotEmpty(ads.ads)) {
                list.addAll(ads.ads);
            }
        }
        return list;
    }

    @Override
    public boolean isReady() {
        // Becomes ready as soon as a non-empty response is held; it does not consult isLoaded.
        return Personaly.isInitialized() && !TextUtils.isEmpty(getAdId()) && mNative != null;
    }

    @Override
    public NativeAd setListener(NativeAdListener listener) {
        return super.setListener(listener);
    }

    @Override
    public void reportImpressionStarted(String impressionId) {
        super.reportImpressionStarted(impressionId);
    }

    @Override
    public void reportAdClicked(String impressionId) {
        super.reportAdClicked(impressionId);
    }

    @Override
    public void reportImpressionFinished(String impressionId) {
        super.reportImpressionFinished(impressionId);
    }

    public void openGooglePlayById(NativeDataSet dataSet) {
        // Passes on the data set's app id and tracking URL, which NativeAdActivity receives as
        // intent extras.
        openGooglePlayById(dataSet.getAppId(), dataSet.getTrackingUrl());
    }

    public void openGooglePlayById(@NonNull String appId, @NonNull String trackingUrl) {


        // Checks run in the order network, placement id, showing, ready. The first failure is
        // reported through onFailed and nothing is started.
        if (!RestClient2.isNetworkAvailable(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }


        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }


        if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
            return;
        }

        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an Activity.
        // The extra keys must match what NativeAdActivity.onCreate reads.
        Intent intent = new Intent(Personaly.getContext(), NativeAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("placementId", getAdId());
        intent.putExtra("appId", appId);
        intent.putExtra("trackingUrl", trackingUrl);

        logTest("Starting Native activity");
        Personaly.getContext().startActivity(intent);
    }

    final AdsResponse getNative() {
        // Gives package-level access to the raw response, without the copy that getNativeDataSet
        // makes.
        return mNative;
    }

    @UiThread
    public static void populateNativeAdLayout(@NonNull final NativeAdLayout layout, @NonNull final NativeDataSet dataSet) {
        // Returns silently for anything it cannot bind: null or empty data, a data set that is not
        // a PreCachedDataSet, or a layout that is not a View.
        if (dataSet == null || !dataSet.hasData() || !(dataSet instanceof AdsResponse.PreCachedDataSet) || layout == null || !(layout instanceof View)) {
            return;
        }

        // get never returns null; it creates and registers a new instance if the placement was
        // disposed, so errors here still have an instance to go to.
        final NativeAd nativeAd = NativeAd.get(dataSet.getPlacementId());

        // Pre-cached sets bind at once on the calling UI thread. Otherwise the files are
        // downloaded on a worker and binding is posted to the main thread, since views may only be
        // touched there.
        if (dataSet.isPreCached()) {
            bindLayout(layout, dataSet);
        } else {
            JobScheduler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadManager.downloadNativeAd((AdsResponse.PreCachedDataSet) dataSet);

                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bindLayout(layout, dataSet);
                            }
                        });

                    } catch (final Throwable e) {
                        // A failed download skips binding entirely and is reported on the
                        // placement's instance.
                        e.printStackTrace();
                        nativeAd.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                    }
                }
            });
        }

    }

    private static void bindLayout(@NonNull final NativeAdLayout layout,
                                   @NonNull final NativeDataSet dataSet) {
        // Repeats the caller's guard because this method is also reached from the runnable posted
        // after a download.
        if (dataSet == null || !dataSet.hasData() || !(dataSet instanceof AdsResponse.PreCachedDataSet) || layout == null || !(layout instanceof View)) {
            return;
        }

        final NativeAd nativeAd = NativeAd.get(dataSet.getPlacementId());

        // Any failure while binding is reported as POPULATING_NATIVE_VIEW_ERROR. The icon and
        // privacy-policy parts have their own catches, so a failure there does not stop the
        // remaining views from being bound.
        try {

            TextView title = layout.getTitleTextView();
            TextView description = layout.getDescriptionTextView();
            ImageView icon = layout.getIconImageView();
            MediaView mediaView = layout.getMediaView();
            RatingBar ratingBar = layout.getRatingBar();
            TextView reviews = layout.getReviewsTextView();
            final View button = layout.getCallToActionView();
            final TextView appDeveloper = layout.getAppDeveloperTextView();
            final NativeAdConfig config = layout.getNativeAdConfig();
            final View privacyPolicy = layout.getPrivacyPolicyView();


            // Each part is optional: when the layout returns null for a view, that view is simply
            // not bound.
            if (title != null) {
                title.setText(dataSet.getAppName());
            }
            if (description != null) {
                description.setText(dataSet.getAppDescription());
            }
            if (appDeveloper != null) {
                appDeveloper.setText(dataSet.getAppDeveloper());
            }
            if (icon != null) {
                try {
                    // The icon path is a URI string; only its path part is used to load the
                    // drawable from a file.
                    icon.setImageDrawable(Drawable.createFromPath(Uri.parse(dataSet.getIconFilePath()).getPath()));
                } catch (Throwable e) {
                    nativeAd.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, PersonaError.POPULATING_NATIVE_VIEW_ERROR, e));

                    PersonaManager.getInstance().client.reportError(e, PersonaError.POPULATING_NATIVE_VIEW_ERROR);
                }
            }
            // Video needs both a MediaView and a config. When playback finishes, the listener is
            // told and the impression is reported finished.
            if (mediaView != null && config != null) {

                mediaView.setVideoListener(new MediaView.VideoListener() {
                    @Override
                    public void onVideoFinished() {
                        final NativeAdListener listener = nativeAd.getListener();
                        if (listener != null) {
                            listener.onImpressionFinished();
                        }
                        nativeAd.reportImpressionFinished(dataSet.getImpressionId());
                    }
                });

                mediaView.setData(dataSet, config);
                mediaView.show();

            }
            if (ratingBar != null) {
                // Fixes the bar at 5 stars, so the rating is shown on that scale.
                ratingBar.setNumStars(5);
                ratingBar.setRating(dataSet.getRating());
            }
            if (reviews != null) {
                // Formats the review count through the p_reviews string resource.
                reviews.setText(reviews.getContext().getString(R.string.p_reviews, dataSet.getReviews()));
            }
            // A MediaView used as the call-to-action gets no click handler here. A click marks the
            // data set used, reports the click, then goes through openGooglePlayById, which still
            // runs its own checks.
            if (button != null && !(button instanceof MediaView)) {

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AdsResponse.PreCachedDataSet) dataSet).used = true;
                        nativeAd.reportAdClicked(dataSet.getImpressionId());
                        nativeAd.openGooglePlayById(dataSet);
                    }
                });

                if (button instanceof TextView) {
                    ((TextView) button).setText(dataSet.getCTA());

                }
            }

            final View _view = (View) layout;

            // Impression start is reported on the first global layout pass, once the view has been
            // laid out. The listener then removes itself, so it fires only once per bind.
            _view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    nativeAd.reportImpressionStarted(dataSet.getImpressionId());

                    NativeAdListener listener = nativeAd.getListener();
                    if (listener != null) {
                        listener.onImpressionStarted();
                        listener.onAdShowed();
                    }

                    // removeOnGlobalLayoutListener exists from API 16 on; older releases only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        _view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        _view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });


            if (privacyPolicy != null) {
                try {
                    String path = dataSet.getPrivacyPolicyFilePath();

                    // The privacy-policy image and its click action are each applied only when
                    // their value is non-empty.
                    if (!TextUtils.isEmpty(path)){
                        BitmapDecoder.setBackground(privacyPolicy, Drawable.createFromPath(Uri.parse(path).getPath()));
                    }

                    final String privacyPolicyUrl = dataSet.getPrivacyPolicyUrl();

                    if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                        privacyPolicy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UrlUtils.openUrl(v.getContext(), privacyPolicyUrl);
                            }
                        });
                    }

                } catch (Throwable e) {
                    nativeAd.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, PersonaError.POPULATING_NATIVE_VIEW_ERROR, e));
                    PersonaManager.getInstance().client.reportError(e, PersonaError.POPULATING_NATIVE_VIEW_ERROR);
                }
            }

            // Called last, after all views are wired.
            NativeAdListener listener = nativeAd.getListener();
            if (listener != null) {
                listener.onNativeAdLayoutPopulated(layout);
            }

        } catch (Throwable e) {
            nativeAd.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, PersonaError.POPULATING_NATIVE_VIEW_ERROR, e));
        }

    }

    @Override
    protected void dispose() {
        // Errors while disposing are only printed, so dispose does not throw.
        try {
            logTest("Clear Native CACHE");
            super.dispose();
            mNative = null;

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void dispose(@NonNull String placementId) {

        // Empty ids are ignored. A placement that is still loading is left alone and stays
        // registered, so dispose can be called for it again later.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        NativeAd ad = adRegistry.containsKey(placementId) ? adRegistry.get(placementId) : null;
        if (ad != null) {
            if (!ad.isLoading()) {
                ad.dispose();
                // Once the entry is removed, the next get for this id creates a fresh instance.
                adRegistry.remove(placementId);
                Logger.logInfoTagged(TAG, "disposed");
            }
        }
    }

}
