/*
 * An abstract ad controller that turns the start, click and finish of an impression into listener
 * callbacks and background reports to the server. Each report method does nothing unless isReady()
 * holds. Each then schedules a JobScheduler job named after the ad id. The job posts to the
 * PersonaManager client only when the network is up and the impression id is non-empty. Finishing
 * also asks the server whether the campaign can be rewarded and, if it can, runs the reward hooks.
 * The no-op methods are hooks for subclasses, and any exception inside a job reaches onFailed as
 * an internal error.
 */
package ly.persona.sdk;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;

import ly.persona.sdk.util.JobScheduler;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.model.UrlMap;

/**
 * For internal use only.
 *
 * @internal
 */
abstract class AdController<T, L extends AdListener> extends AdCore<T, L> {

    /**
     * Default has no impression id; subclasses that track one override this.
     */
    String getImpressionId() {
        return null;
    }

    /**
     * Empty hooks below are called from the report flow; overriding them is optional.
     */
    void onActivityStarted() {
    }

    void postOnStartPerformed() {
    }

    void onActivityClicked() {
    }

    void onActivityFinished() {

    }

    void onActivityRewarded() {

    }

    /**
     * The showed callback runs synchronously on the caller's thread, unlike the click callback,
     * which is posted to the main looper.
     */
    void reportImpressionStarted(String impressionId) {
        if (isReady()) {
            logTest("Advertise is showing");
            AdListener listener = getListener();

            if (listener != null) {
                listener.onAdShowed();
            }

            postOnStart(impressionId);
        }
    }

    void reportAdClicked(String impressionId) {
        reportAdClicked(null, impressionId);
    }

    /**
     * clickUrl may be null or empty, in which case postOnClick uses the client call without a
     * click URL.
     */
    void reportAdClicked(final String clickUrl, final String impressionId) {
        if (isReady()) {
            logTest("User has clicked on the link");

            // The listener is read when the runnable runs, not when it is posted. A throwing
            // listener is only printed, and the server report below is scheduled either way.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdListener listener = getListener();

                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });

            postOnClick(clickUrl, impressionId);
        }
    }

    void reportImpressionFinished(String impressionId) {
        if (isReady()) {
            logTest("Advertise is finished");

            postOnFinish(impressionId);
        }
    }

    protected void justRewardUser() {
        //Optional
    }

    /**
     * justRewardUser runs later on the main thread and only if a listener is set.
     * onActivityRewarded runs at once on the calling job thread, so it usually runs before
     * justRewardUser.
     */
    private void notifyRewarded() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getListener() != null) {
                        justRewardUser();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        onActivityRewarded();
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void postOnStart(final String impressionId) {

        // The job name joins a prefix with the ad id, for example "IMPRESSIONS_STARTED:" plus the
        // id. postImpressionStarted catches its own errors, so postOnStartPerformed runs whenever
        // the network check and id check pass.
        JobScheduler.schedule(new JobScheduler.Job("IMPRESSIONS_STARTED:" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkAvailable(Personaly.getContext()) && !TextUtils.isEmpty(impressionId)) {
                        PersonaManager.getInstance().client.postImpressionStarted(impressionId);
                        postOnStartPerformed();
                    }
                } catch (Throwable t) {
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, t));
                }
            }
        });

    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void postOnClick(final String clickUrl, final String impressionId) {

        JobScheduler.schedule(new JobScheduler.Job("IMPRESSIONS_CLICK:" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkAvailable(Personaly.getContext()) && !TextUtils.isEmpty(impressionId)) {
                        UrlMap<String, Object> urlParams = getUrlParameters();

                        if (TextUtils.isEmpty(clickUrl)) {
                            PersonaManager.getInstance().client.postImpressionClick(impressionId, urlParams);
                        } else {
                            PersonaManager.getInstance().client.postImpressionClick(clickUrl, impressionId, urlParams);
                        }
                    }
                } catch (Throwable t) {
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, t));
                }

                // This sits outside the try and the network check, so onActivityClicked fires even
                // offline, with an empty id, or after a failure.
                onActivityClicked();
            }
        });
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void postOnFinish(final String impressionId) {
        JobScheduler.schedule(new JobScheduler.Job("CAN_REWARD:" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkAvailable(Personaly.getContext()) && !TextUtils.isEmpty(impressionId)) {
                        PersonaManager.getInstance().client.postImpressionFinished(impressionId);

                        // canRewardCampaign is a second request made after the finished post. It
                        // returns false on any error or non-"true" body, and in that case no
                        // reward hooks run.
                        if (PersonaManager.getInstance().client.canRewardCampaign(getAdId())) {
                            notifyRewarded();
                        }
                    }
                } catch (Throwable t) {
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, t));
                }
            }
        });
    }

}
