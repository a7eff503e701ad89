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
import ly.persona.sdk.util.BaseWebChromeClient;
import ly.persona.sdk.util.UrlUtils;

public class AppWallActivity extends AdActivity {

    /**
     * Each JavascriptInterface method here only exposes the inherited action to page script under
     * the same name.
     */
    @JavascriptInterface
    public void reportClick() {
        super.reportClick();
    }
    @Deprecated @JavascriptInterface
    public void click() {
        super.click();
    }
    @Deprecated @JavascriptInterface
    public void doAction(final String trackingUrl, final String clickUrl) {
        super.doAction(trackingUrl, clickUrl);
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
    protected void onCreateContent(@NonNull final RelativeLayout layout, @NonNull final Bundle savedState) {
        // Base views are added before the parent builds its content, and the impression is
        // reported only after that content exists.
        addBaseViews(layout);
        super.onCreateContent(layout, savedState);
        reportImpression();
    }

    @NonNull @Override
    protected AdCore getAdCore() {
        // Resolves through getAppWallAd so the ad is looked up from the intent extra on first use.
        return getAppWallAd();
    }
    @NonNull
    protected AppWallAd getAppWallAd() {
        if (ad == null) {
            // The extra key matches the one AppWallAd.showAppWall puts in the launch intent; a
            // missing extra maps to the empty-id instance.
            String adId = getIntent().getStringExtra("AppWallAd");
            ad = AppWallAd.get(adId);
        }
        return (AppWallAd) ad;
    }
    @Override
    protected void validateAd() {
        // Closes the activity when the wall has not finished loading; the listener, if any, hears
        // the failure before finish.
        if (!getAppWallAd().isReady()) {
            if (getListener() != null) {
                getListener().onAdFailed(PersonaError.create(1, "Use load() first before show()"));
            }
            Logger.logError("Use load() first before show()");
            finish();
        }
    }

    @Override
    protected void initContent() {
        initWebView();
        loadUrl();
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
                // Reports onAdShowed on every finished page load, so navigation inside the wall
                // can fire it more than once.
                if (getListener() != null) getListener().onAdShowed();
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getListener() != null)
                    getListener().onAdFailed(PersonaError.create(3, "Error while loading"));
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                Logger.logDebug("shouldOverrideUrlLoading: " + url);
                // Deep links are handed to openUrl and kept out of the WebView; other URLs follow
                // default WebView handling.
                if (UrlUtils.isDeepLink(url)) {
                    openUrl(url);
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
                // Returning true marks the console message as handled after logging it under the
                // chromium tag.
                return true;
            }

            @Override
            public void onPageReady() {
                // Marks the ad ready before notifying the listener so onAdLoaded sees the ready
                // state.
                reportReady();
                if (getListener() != null) getListener().onAdLoaded();
            }
        };
    }

    protected void reportImpression() {
        getAppWallAd().reportImpressionStarted(getAppWallAd().getImpressionId());
    }
    @JavascriptInterface
    public void reportClick(final String url) {
        // Clicks whose URL does not parse to a valid Click are ignored without reporting.
        final AppWallEntity.Click click = AppWallEntity.Click.parse(url);
        if (AppWallEntity.Click.isValid(click)) {
            getAppWallAd().reportAdClicked(click.trackingUrl, getAppWallAd().getImpressionId());
            handleClickUrl(click.clickUrl);
        }
    }
}
