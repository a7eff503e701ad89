/*
 * Hosts an ad in a full-screen WebView for any AdCore subclass. onCreate marks the ad as showing,
 * then builds a RelativeLayout: subclasses prepare in setupAdView, setupLayout adds the WebView
 * (whose content starts loading before it is attached), and the test-mode label goes on top.
 * Methods marked @JavascriptInterface let page script skip, close or report, and store links are
 * intercepted and sent to Google Play or a browser. onDestroy releases the WebView, clears the
 * showing flag and then tells the listener the ad closed.
 */
package ly.persona.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.util.BaseWebChromeClient;
import ly.persona.sdk.util.UrlUtils;

/**
 * getAd must never return null, because onCreate, the load methods and onDestroy all dereference
 * it without a check.
 */
abstract class AdActivity<AD extends AdCore> extends Activity {

    protected RelativeLayout rootLayout;
    protected ProgressBar progressBar;
    @VisibleForTesting
    protected WebView webView;
    protected TextView testModeLabel;
    protected AD ad;
    protected boolean finishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set before any view exists, so isShowing is already true while content
        // loads; onDestroy sets it back to false.
        getAd().setShowing(true);
        createLayout(savedInstanceState);
    }

    protected void createLayout(Bundle savedInstanceState) {
        setupAdView();
        // The theme is set before setContentView runs at the end of this method, so the
        // full-screen, no-title style applies to the content.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);

        // Order matters: setupLayout adds the WebView first, and the test-mode label is added
        // afterwards so it sits above the ad.
        setupLayout(rootLayout, savedInstanceState);
        addTestModeLabel();
        setContentView(rootLayout);
    }

    @NonNull
    protected abstract AD getAd();

    protected abstract void setupAdView();

    protected void setupLayout(@NonNull final RelativeLayout layout, Bundle bundle) {
        setupWebView(layout);
        // bringToFront moves a progress bar added earlier by a subclass above the WebView that
        // setupWebView has just added.
        if (progressBar != null) {
            progressBar.bringToFront();
        }
    }

    protected void loadContent() {
        loadHtml();
    }

    /**
     * The three load variants differ only in how the same getHtml value reaches the WebView: here
     * as a URL to navigate to, then as markup with a placeholder base URL, then as plain data. An
     * empty or null value finishes the activity. If the WebView has already been released, the
     * call does nothing.
     */
    protected void loadHtml() {
        if (webView != null) {
            String html = getAd().getHtml();
            if (TextUtils.isEmpty(html)) {
                finish();
            } else {
                webView.loadUrl(html);
            }
        }
    }

    protected void loadHtmlWithBase() {
        if (webView != null) {
            String html = getAd().getHtml();
            if (TextUtils.isEmpty(html)) {
                finish();
            } else {
                webView.loadDataWithBaseURL("fake://not/needed", html, "text/html", "UTF-8", "");
            }
        }
    }

    protected void loadHtmlData() {
        if (webView != null) {
            String html = getAd().getHtml();
            if (TextUtils.isEmpty(html)) {
                finish();
            } else {
                webView.loadData(html, "text/html", "UTF-8");
            }
        }
    }

    protected AdListener getAdListener() {
        return getAd().getListener();
    }

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void addProgressBar(RelativeLayout layout) {
        RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The bar is built with the application context, not the activity, and starts GONE until
        // showProgress is called.
        progressBar = new ProgressBar(this.getApplicationContext());
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar);
    }

    protected void addTestModeLabel() {
        // The label is created only once, but it is attached only when rootLayout exists and
        // PersonaManager reports that ads are enabled.
        if (testModeLabel == null) {
            testModeLabel = new TextView(this);
            testModeLabel.setText("TEST MODE");
            testModeLabel.setTextColor(Color.WHITE);
            testModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            testModeLabel.setShadowLayer(1.5f, 5f, 5f, Color.BLACK);
            // The colour is in ARGB form, giving a semi-transparent grey behind the text.
            testModeLabel.setBackgroundColor(Color.parseColor("#59c0c0c0"));
        }
        if (rootLayout != null && PersonaManager.getInstance().isAdsEnabled()) {
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(testModeLabel, layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public void skipAd() {
        finish();
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public void reportFinished() {
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    @Deprecated
    public void doAction(String actionType, String actionData) {
        // The action arguments are ignored, and replay is an empty hook here that subclasses can
        // override.
        replay();
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public void replay() {
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public void closeAd() {
        finish();
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public void reportClick() {
    }

    @Deprecated
    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public void click() {
        // Forwards to reportClick, which is empty in this class.
        reportClick();
    }

    protected WebChromeClient createChromeClient() {
        return new BaseWebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Produces lines such as "x is undefined at page.js:12"; returning true marks the
                // message as handled.
                String message = consoleMessage.message()
                        + " at " + consoleMessage.sourceId()
                        + ":" + consoleMessage.lineNumber();
                Logger.logInfoTagged("chromium", message);
                return true;
            }
        };
    }

    protected void setupWebView(@NonNull final RelativeLayout layout) {
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // create the WebView that shows the ad
        webView = new WebView(this);
        // The WebView is configured and both clients are attached before loadContent runs, so the
        // first navigation already passes through createWebViewClient.
        UrlUtils.setupWebView(this, webView);
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createChromeClient());

        loadContent();

        layout.addView(webView, webViewLayoutParams);
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logDebug("shouldOverrideUrlLoading: " + url);
                // Store links are handed to handleUrl, and returning true stops the WebView from
                // opening them; any other URL takes the default path and loads in the WebView.
                if (UrlUtils.isStoreUrl(url)) {
                    handleUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    protected void handleUrl(String url) {
        try {
            // The lookbehind captures the value of the id query parameter. For example,
            // "...details?id=com.example.app&hl=en" gives "com.example.app". With no id, find()
            // returns false and group(0) throws, and the catch below opens the whole URL in a
            // browser instead. A failure inside openGooglePlay is reported there and does not fall
            // back to the browser.
            Pattern pattern = Pattern.compile("(?<=[?&]id=)[^&\\n]+");
            Matcher matcher = pattern.matcher(url);
            matcher.find();
            String androidAppID = matcher.group(0);

            openGooglePlay(androidAppID);
        } catch (Throwable th) {
            try {
                UrlUtils.openUrlInBrowser(this, url);
            } catch (Throwable browserError) {
                PersonaManager.getInstance().client.reportError(browserError, "Google Play opening failed with url: " + url);
            }
        }
    }

    protected void openGooglePlay(String androidAppID) {
        try {
            UrlUtils.openPlayStore(this, androidAppID);
        } catch (Throwable th) {
            PersonaManager.getInstance().client.reportError(th, "Google Play opening failed with androidAppId: " + androidAppID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request code 138 triggers the onReturned hook; other codes are passed
        // to super alone.
        if (requestCode == 138) {
            onReturned();
        }
    }

    protected void onReturned() {

    }

    /**
     * Empty URLs are ignored. The load is posted to the WebView's queue with a white background
     * set first, and it assumes the WebView has not yet been released.
     */
    protected void loadUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setBackgroundColor(Color.WHITE);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Setting the field to null after destroy turns the load methods into no-ops and makes a
     * second release harmless.
     */
    protected void releaseWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is released and showing cleared before the listener is called, so onAdClosed
        // already sees isShowing() as false.
        releaseWebView();
        getAd().setShowing(false);
        super.onDestroy();
        if (getAdListener() != null) {
            getAdListener().onAdClosed();
        }
    }
}
