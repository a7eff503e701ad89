/*
 * Shows a playable campaign creative and adds a close button with a countdown ring over the web
 * content supplied by AdActivity. setupLayout builds that overlay, hides the close button, applies
 * the orientation from the intent, and starts the impression, which reports to the campaign and
 * starts the countdown. When the countdown ends or the creative reports it finished, the ring and
 * text disappear and the close button appears. Video campaigns skip every countdown step.
 * Lifecycle callbacks pause and resume the countdown and tell the campaign when the activity
 * starts and ends.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.ActivityUtils;
import ly.persona.sdk.util.CountdownListener;
import ly.persona.sdk.util.UrlUtils;
import ly.persona.sdk.widget.CircularProgressView;

/**
 * Activity is used to launch Playable creative.
 * The impression timer will start after showing this activity.
 */
public class CampaignPlayableActivity extends AdActivity {

    @VisibleForTesting protected ImageView closeButton;
    protected TextView countdownText;
    protected CircularProgressView progressBar;
    protected int iconWidth;
    protected int iconHeight;
    protected float density;
    /**
     * Countdown lengths in seconds: rewarded campaigns wait 30 before the close button appears,
     * the others 5.
     */
    protected final int rewardedDuration = 30;
    protected final int defaultDuration = 5;
    protected final int unspecifiedOrientation = 0;
    protected final int noOrientation = -1;
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCloseClicked();
        }
    };

    private CountdownListener countdownListener = new CountdownListener() {

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms shows 4, and the ring's progress uses the
            // same seconds against a max set to the full duration.
            int seconds = (int) (millisUntilFinished / 1000);
            countdownText.setText(String.valueOf(seconds));
            progressBar.setProgress(seconds);
        }

        @Override
        public void onFinish() {
            progressBar.setVisibility(View.GONE);
            setCloseVisible(true);
            countdownText.setVisibility(View.GONE);
        }
    };

    @Override
    @JavascriptInterface
    @Deprecated
    public void click() {
        super.click();
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void doAction(final String actionId, final String actionData) {
        super.doAction(actionId, actionData);
    }

    @NonNull
    @Override
    protected AdCore getAd() {
        return getCampaignAd();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    /**
     * Adds the close button and countdown over the content and starts the impression.
     */
    @Override
    protected void setupLayout(RelativeLayout container, Bundle savedInstanceState) {
        super.setupLayout(container, savedInstanceState);

        updateDimensions();
        addCloseAndCountdownViews(container);
        // The close button is created visible, so it is hidden here until the countdown finishes.
        setCloseVisible(false);//after timer
        applyOrientation();
        startImpression();
        getCampaignAd().onActivityStarted();
    }

    protected void applyOrientation() {
        Intent intent = getIntent();
        String orientation = intent.getStringExtra("ort");
        // When the "ort" extra is missing the requested orientation is left unchanged; unknown
        // values fall back to the "currentOrt" int extra, or sensor if that is absent too.
        if (orientation != null) {
            switch (orientation) {
                case "portrait":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "landscape":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case "all": {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                }
                default: {
                    setRequestedOrientation(intent.getIntExtra("currentOrt", ActivityInfo.SCREEN_ORIENTATION_SENSOR));
                    break;
                }
            }
        }
    }

    protected void updateDimensions() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The diagonal in inches uses density*160 as dpi: 1080x1920 at density 3 is 480 dpi, 2.25
        // by 4 inches, about 4.59 inches diagonal, giving 81 px icons. Above 6 inches density is
        // doubled, so icons and ring thickness scale up on large screens.
        double x = Math.pow(metrics.widthPixels / (double) (metrics.density * 160), 2);
        double y = Math.pow(metrics.heightPixels / (double) (metrics.density * 160), 2);
        double screenInches = Math.sqrt(x + y);
        density = getResources().getDisplayMetrics().density;
        if (screenInches > 6.0f) {
            density *= 2;
        }
        iconWidth = (int) (27 * density);
        iconHeight = (int) (27 * density);
    }

    /**
     * The close button, countdown text and progress ring are all centered in one inner layout, so
     * they overlap in the same spot; that layout sits top right with 15 px margins.
     */
    protected void addCloseAndCountdownViews(@NonNull RelativeLayout cont) {
        RelativeLayout mainLayout = new RelativeLayout(getApplicationContext());

        RelativeLayout.LayoutParams topRightLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topRightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topRightLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topRightLp.setMargins(0, 15, 15, 0);

        RelativeLayout.LayoutParams wrapContentLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        wrapContentLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        closeButton = new ImageView(this.getApplicationContext());
        closeButton.setImageResource(R.drawable.close);
        closeButton.setBackgroundResource(R.drawable.close);
        closeButton.setOnClickListener(closeClickListener);
        closeButton.setVisibility(View.VISIBLE);

        mainLayout.addView(closeButton, wrapContentLp);

        countdownText = new TextView(this.getApplicationContext());
        countdownText.setBackgroundColor(Color.TRANSPARENT);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setShadowLayer(1.5f, -1f, 1f, Color.LTGRAY);
        countdownText.setText(String.valueOf(defaultDuration));
        countdownText.setVisibility(View.GONE);

        mainLayout.addView(countdownText, wrapContentLp);

        progressBar = new CircularProgressView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(progressBar, lp);
        progressBar.setIndeterminate(false);
        progressBar.setColor(Color.WHITE);
        int thickness = (int) (1.7 * density);
        // Thickness is clamped to at least 1 px, e.g. density 0.5 gives (int) 0.85 = 0, which
        // becomes 1.
        progressBar.setThickness(thickness < 1 ? 1 : thickness);

        cont.addView(mainLayout, topRightLp);
    }

    @VisibleForTesting
    protected void setCloseVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        closeButton.setVisibility(visibility);
        // Disabling as well as hiding keeps a gone button from receiving clicks.
        closeButton.setEnabled(visible);
    }

    protected void onCloseClicked() {
        closeAd();
    }

    @Override
    protected void setupAdView() {
        // An ad that was not loaded cannot be shown, so the listener gets an init error and the
        // activity closes.
        if (!getCampaignAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.USE_LOAD_AD));
            }
            Logger.logError(PersonaError.USE_LOAD_AD);
            finish();
        }
    }

    @NonNull
    protected CampaignAd getCampaignAd() {
        if (ad == null) {
            // The model is looked up lazily by the id passed in the intent and then cached in
            // ad for later calls.
            ad = CampaignAd.get(getIntent().getStringExtra("CampaignAd"));
        }
        return (CampaignAd) ad;
    }

    protected void startImpression() {
        getCampaignAd().reportImpressionStarted(getCampaignAd().getImpressionId());
        startCountdown();
    }

    @JavascriptInterface
    @Override
    public void reportClick() {
        getCampaignAd().reportAdClicked(getCampaignAd().getImpressionId());
        loadUrl(getCampaignAd().getTrackingUrl());
        // When the campaign has an app id, the store is opened directly here; the web view client
        // then swallows store redirects so they are not opened twice.
        if (hasAndroidApp()) {
            openGooglePlay(getCampaignAd().getAndroidAppId());
        }
    }

    @JavascriptInterface
    @Override
    public void reportFinished() {
        getCampaignAd().reportImpressionFinished(getCampaignAd().getImpressionId());
        stopCountdown();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logDebug("RedirectUrl: " + url);
                // Store URLs are always consumed by returning true; only when there is no app id
                // and the activity is still alive are they handed to handleUrl.
                if (UrlUtils.isStoreUrl(url)) {
                    if (hasAndroidApp()) {
                        Logger.logDebug("Redirecting finished");
                    } else if (ActivityUtils.isFinishing(CampaignPlayableActivity.this)) {
                        Logger.logDebug("Activity is Finishing, Redirecting finished");
                    } else {
                        handleUrl(url);
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    private boolean hasAndroidApp() {
        return !TextUtils.isEmpty(getCampaignAd().getAndroidAppId());
    }

    @Override
    protected void onReturned() {
        finish();
    }

    @Override
    protected void releaseWebView() {
        // Views are detached from the root before the web view is released and the countdown is
        // stopped.
        rootLayout.removeAllViews();
        super.releaseWebView();
        stopCountdown();
    }

    @Override
    public void onBackPressed() {
        // Non-rewarded ads always close on back; rewarded ads close only once the close button is
        // visible, so back is ignored during their countdown.
        if (!getCampaignAd().isRewarded() || closeButton.getVisibility() == View.VISIBLE && getCampaignAd().isRewarded()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCountdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getCampaignAd().onActivityFinished();
    }

    protected void pauseCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        countdownListener.pause();
    }

    protected void resumeCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Resuming only when paused avoids restarting a countdown that already finished or was
        // never started.
        if (countdownListener.isPaused()) {
            countdownListener.resume();
        }
    }

    protected void startCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Any running countdown is cancelled first so a restart begins from the full duration,
        // e.g. 30000 ms for a rewarded ad.
        stopCountdown();
        closeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.VISIBLE);
        final int duration = getCampaignAd().isRewarded() ? rewardedDuration : defaultDuration;
        progressBar.setMaxProgress(duration);
        progressBar.setProgress(progressBar.getMaxProgress());
        long millis = TimeUnit.SECONDS.toMillis(duration);
        countdownListener.setDuration(millis);
        countdownListener.start();
    }

    private void stopCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Posted to the UI thread because this is reached from reportFinished, a JavaScript
        // interface call that does not run on the UI thread. onFinish is called by hand after
        // cancel so the overlay switches to the close button just as a natural finish would.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownListener.cancel();
                countdownListener.onFinish();
            }
        });
    }
}
