/*
 * Hosts an AppWall ad page in a WebView. The ad is resolved from the "AppWallAd" intent extra, and
 * the activity finishes at once with a failure report when that ad is not ready. A progress bar
 * shows while the HTML loads, and impressions and clicks are reported back to the ad. Script in
 * the page reaches the ad actions through @JavascriptInterface methods that forward to the
 * superclass. The web and chrome clients turn page events into listener calls: loaded when the
 * chrome client reports load completion, showed when a page finishes, and failed on a load error.
 */
package ly.persona.sdk;

import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.BaseWebChromeClient;
import ly.persona.sdk.util.UrlUtils;

public class AppWallActivity extends AdActivity {

    @JavascriptInterface
    public void reportClick() {
        super.reportClick();
    }
    @Deprecated @JavascriptInterface
    public void click() {
        super.click();
    }
    @Deprecated @JavascriptInterface
    public void doAction(final String actionType, final String actionData) {
        super.doAction(actionType, actionData);
    }
    @JavascriptInterface
    public void replay() {
        super.replay();
    }
    @JavascriptInterface
    public void reportFinished() {
        super.reportFinished();
    }
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }
    @Override
    protected void setupLayout(@NonNull final RelativeLayout layout, final Bundle savedState) {
        // The progress bar is added before the base layout is built, and the impression is
        // reported only after that layout exists.
        addProgressBar(layout);
        super.setupLayout(layout, savedState);
        reportImpression();
    }

    @NonNull @Override
    protected AdCore getAd() {
        return getAppWallAd();
    }
    @NonNull
    protected AppWallAd getAppWallAd() {
        // Resolved on first use from the extra set by AppWallAd.showAppWall and kept in the
        // inherited ad field. A missing extra yields null, which AppWallAd.get maps to the empty
        // id, so an instance is still returned.
        if (ad == null) {
            String adId = getIntent().getStringExtra("AppWallAd");
            ad = AppWallAd.get(adId);
        }
        return (AppWallAd) ad;
    }
    @Override
    protected void setupAdView() {
        // Only the not-ready case acts: the listener is told of an init failure, the error is
        // logged, and the activity finishes.
        if (!getAppWallAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.USE_LOAD_AD));
            }
            Logger.logError(PersonaError.USE_LOAD_AD);
            finish();
        }
    }

    @Override
    protected void loadContent() {
        // The progress shown here is hidden by the chrome client's onLoadComplete, which also
        // sends onAdLoaded.
        showProgress();
        loadHtmlWithBase();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (getAdListener() != null) getAdListener().onAdShowed();
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getAdListener() != null)
                    getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.WHILE_LOADING));
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                Logger.logDebug("shouldOverrideUrlLoading: " + url);
                // Deep links are handed to handleUrl and kept out of the WebView; other URLs follow
                // default WebView handling.
                if (UrlUtils.isDeepLink(url)) {
                    handleUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        };
    }

    @Override
    protected WebChromeClient createChromeClient() {
        return new BaseWebChromeClient() {

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                Logger.logInfoTagged("chromium", consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                // Returning true marks the console message as handled once it has been logged
                // under the chromium tag.
                return true;
            }

            @Override
            public void onLoadComplete() {
                hideProgress();
                if (getAdListener() != null) getAdListener().onAdLoaded();
            }
        };
    }

    protected void reportImpression() {
        // Uses the impression id of the ad's current AppWall entity, which is null when no entity
        // is loaded.
        getAppWallAd().reportImpressionStarted(getAppWallAd().getImpressionId());
    }
    @JavascriptInterface
    public void reportClick(final String url) {
        // Clicks whose JSON does not parse to a valid TrackingInfo are ignored without reporting.
        final AppWallEntity.TrackingInfo click = AppWallEntity.TrackingInfo.parse(url);
        if (AppWallEntity.TrackingInfo.isValid(click)) {
            // A valid click is reported with its tracking URL and the current impression id, and
            // the WebView then loads that same URL.
            getAppWallAd().reportAdClicked(click.trackingUrl, getAppWallAd().getImpressionId());
            loadUrl(click.trackingUrl);
        }
    }
}
