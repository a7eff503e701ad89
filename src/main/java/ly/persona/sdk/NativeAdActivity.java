/*
 * Hosts the web flow opened when a native ad is clicked. It reads the placement id, app id and
 * tracking URL from the launching intent, opens the store for the app id at once when one is
 * given, and loads the tracking URL in the base class's WebView. The NativeAd comes from the
 * placement registry. The activity finishes when that ad is not ready or when a redirect reaches a
 * store URL.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import ly.persona.sdk.util.ActivityUtils;
import ly.persona.sdk.util.UrlUtils;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;

public class NativeAdActivity extends AdActivity {

    private String trackingUrl;
    private String appId;
    private String placementId;

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void click() {
        super.click();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void doAction(String actionUrl, String impressionId) {
        super.doAction(actionUrl, impressionId);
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
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @NonNull
    protected AdCore getAd() {
        return getNativeAd();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so the fields are already set if base setup calls
        // back into setupAdView, getNativeAd or loadContent.
        Intent intent = getIntent();

        trackingUrl = intent.getStringExtra("trackingUrl");
        appId = intent.getStringExtra("appId");
        placementId = intent.getStringExtra("placementId");

        super.onCreate(savedInstanceState);
        reportClick();
    }

    @Override
    protected void setupAdView() {
        // Without loaded data the listener gets USE_LOAD_AD and the activity closes.
        if (!getNativeAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.USE_LOAD_AD));
            }
            Logger.logError(PersonaError.USE_LOAD_AD);
            finish();
        }
    }

    @NonNull
    protected NativeAd getNativeAd() {
        // Looked up lazily from the registry by placement id and kept in ad.
        if (ad == null) {
            ad = NativeAd.get(placementId);
        }
        return (NativeAd) ad;
    }

    @Override
    public void reportClick() {
        // With an app id the store opens straight away; without one, the store link is taken from
        // the redirect chain in shouldOverrideUrlLoading instead.
        if (hasAppId()) {
            openGooglePlay(appId);
        }
    }

    private boolean hasAppId() {
        return !TextUtils.isEmpty(appId);
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(trackingUrl);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logDebug("RedirectUrl: " + url);


                // The activity always finishes on a store URL. With an app id the store was
                // already opened in onCreate; otherwise the URL goes to handleUrl unless the
                // activity is finishing. Other URLs follow the default handling.
                if (UrlUtils.isStoreUrl(url)) {
                    if (hasAppId()) {
                        Logger.logDebug("Redirecting finished");
                    } else {
                        if (ActivityUtils.isFinishing(NativeAdActivity.this)) {
                            Logger.logDebug("Activity is Finishing, Redirecting finished");
                        } else {
                            handleUrl(url);
                        }
                    }
                    finish();
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }
}
