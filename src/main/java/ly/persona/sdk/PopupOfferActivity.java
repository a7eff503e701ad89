/*
 * Shows a popup offer in a transparent WebView over the app and reports its impression and clicks.
 * The ad is looked up lazily from the placement id passed under PopupOfferAd.TAG. Layout setup
 * reports the impression with the offer's impression id. The click paths shown here report the
 * click and load the offer's tracking link in the same WebView. Coming back to the activity
 * finishes it.
 */
package ly.persona.sdk;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.UrlUtils;

/**
 * @hide
 *
 */
public final class PopupOfferActivity extends AdActivity {
    /**
     * Ensures onAdShowed fires for the first finished page only, although later pages, such as the
     * tracking link, also finish.
     */
    private boolean adShown;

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

    @Override
    protected @NonNull AdCore getAd() {
    return getOffer();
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
    public void reportFinished() {
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    @Override
    protected void setupLayout(RelativeLayout adLayout, Bundle savedInstanceState) {
        super.setupLayout(adLayout, savedInstanceState);
        // The impression is reported only after the base layout setup completes, with the offer's
        // current impression id.
        reportImpression();
    }

    @Override
    protected void setupWebView(RelativeLayout adLayout) {
        super.setupWebView(adLayout);
        // The WebView, the layout and the window are all made transparent, so the page appears
        // over the screen underneath.
        webView.setBackgroundColor(Color.TRANSPARENT);
        adLayout.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Resolves the ad once from the intent extra. A missing extra gives the empty-id instance,
     * which fails isReady.
     */
    protected @NonNull PopupOfferAd getOffer() {
        if (this.ad == null) {
            this.ad = PopupOfferAd.get(getIntent().getStringExtra(PopupOfferAd.TAG));
        }
        return (PopupOfferAd) this.ad;
    }

    @Override
    protected void setupAdView() {
        if (!getOffer().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            }
            Logger.logError(PersonaError.NO_PLACEMENT_ID);
            finish();
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (getAdListener() != null && !adShown) {
                    getAdListener().onAdShowed();
                    adShown = true;
                }
                // Unlike the offer wall, internal URLs are not intercepted before loading. They
                // reach handleUrl only after the WebView has finished loading them.
                if (UrlUtils.isInternalUrl(url)) {
                    handleUrl(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getAdListener() != null) {
                    getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.WHILE_LOADING));
                }
            }
        };
    }

    @Override
    protected void onReturned() {
        // Returning to this activity, for example after the tracking link opened elsewhere, closes
        // the popup.
        finish();
    }

    protected void reportImpression() {
        getOffer().reportImpressionStarted(getOffer().getImpressionId());
    }

    /**
     * The trackLink argument is ignored. The offer's own tracking URL is used instead.
     */
    @JavascriptInterface
    public void click(String trackLink) {
        click();
    }
    
    @Override
    @JavascriptInterface
    public void reportClick() {
        // Reporting a click from script also navigates to the tracking link, because it goes
        // through click.
        click();
    }
    
    @Override
    @JavascriptInterface
    public void click() {
        // The tracking URL is null when the fetched offer fails PopupOffer.isValidOffer. The click
        // is reported before the link loads.
        String trackLink = getOffer().getTrackingUrl();
        getOffer().reportAdClicked(getOffer().getImpressionId());
        loadUrl(trackLink);
    }
}
