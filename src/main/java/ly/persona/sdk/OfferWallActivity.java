/*
 * Hosts the offer-wall web page in an activity and reports each loading stage to the ad's
 * listener. The ad instance is looked up lazily from the app id passed as an intent extra under
 * OfferWallAd.TAG, then kept in the inherited ad field. Loading shows a progress bar and signals
 * the start. A finished page signals shown, the chrome client's load-complete hook hides the
 * progress and signals loaded, and a network error signals failure. Links that
 * UrlUtils.isInternalUrl recognises go to handleUrl instead of being loaded by the WebView.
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

/**
 * @hide
 *
 */
public final class OfferWallActivity extends AdActivity {
    /**
     * Each JavascriptInterface override here only calls the base implementation. The annotation
     * matters because the WebView exposes only annotated methods to page script.
     */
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
    public void doAction(String action, String params) {
        super.doAction(action, params);
    }

    /**
     * Hands base-class code the offer-wall instance, so shared activity logic works on this ad
     * type.
     */
    @Override
    @NonNull
    protected AdCore getAd() {
        return getOfferWallAd();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public void reportClick() {
        super.reportClick();
    }

    @Override
    @JavascriptInterface
    public void reportFinished() {
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    /**
     * Resolves the ad once and reuses it afterwards. OfferWallAd.get never returns null and maps a
     * missing extra to the empty-id instance, so the cast and the NonNull contract hold.
     */
    protected @NonNull OfferWallAd getOfferWallAd() {
        if (this.ad == null) {
            this.ad = OfferWallAd.get(getIntent().getStringExtra(OfferWallAd.TAG));
        }
        return (OfferWallAd) this.ad;
    }

    /**
     * A missing or empty app id yields an instance that fails isReady. In that case the listener
     * gets an init failure and the activity finishes.
     */
    @Override
    protected void setupAdView() {
        if (!getOfferWallAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_APP_ID));
            }
            Logger.logError(PersonaError.NO_APP_ID);
            finish();
        }
    }

    @Override
    protected void setupLayout(RelativeLayout adLayout, Bundle savedInstanceState) {
        // The progress bar must exist before the base layout setup runs, because that setup starts
        // loading, which shows it.
        addProgressBar(adLayout);
        super.setupLayout(adLayout, savedInstanceState);
    }

    @Override
    protected void loadContent() {
        // The start signal goes out before the base loader runs, so the listener hears about
        // loading before any page callback.
        showProgress();
        if (getAdListener() != null) {
            getAdListener().onAdStartLoading();
        }
        super.loadContent();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // There is no guard here, so every finished page fires onAdShowed, including pages
                // reached by navigating inside the wall.
                if (getAdListener() != null) {
                    getAdListener().onAdShowed();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getAdListener() != null) {
                    getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.WHILE_LOADING));
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Logger.logDebug("shouldOverrideUrlLoading: " + url);
                // Returning true stops the WebView from loading the URL itself. Every other URL
                // falls through to the default handling.
                if (UrlUtils.isInternalUrl(url)) {
                    handleUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    protected WebChromeClient createChromeClient() {
        return new BaseWebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to the SDK log with its source and line. Returning true
                // marks the message as handled.
                Logger.logInfoTagged("chromium", consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public void onLoadComplete() {
                // Hides the progress bar that loadContent showed, then reports the loaded state.
                hideProgress();
                if (getAdListener() != null) {
                    getAdListener().onAdLoaded();
                }
            }
        };
    }
}
