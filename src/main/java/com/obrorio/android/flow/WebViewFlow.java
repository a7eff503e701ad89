/*
 * Runs a web page as a flow. The WebView is built either ahead of time on the main looper when
 * pre-render is turned on, or in show when none exists yet. It lives until the dialog is
 * dismissed, or until release finds it off screen. Every dismissal ends in finish, which destroys
 * the page and runs the done callback at most once.
 */
package com.obrorio.android.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrorio.android.event.FlowEvent;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.webview.ErrorDialogStrings;

/**
 * Shows the flow's page in a full-screen WebView dialog over the current activity. The page ends
 * the flow by going to "close:", and forwards with "forward:<tag>", which reaches the app as
 * openFlow(event, tag). When the page cannot load, the error dialog offers reload or close.
 */
final class WebViewFlow extends PrerenderFlow {
    private final Logger log = Logger.root().child(this);
    private final String url;
    private final FlowEvent event;
    /**
     * Null until load runs, and null again once finish or release destroys it; show and the
     * pre-render task load only when it is null, so a page loaded early is reused.
     */
    private WebView webView;
    private Dialog dialog;
    /**
     * Set by show and cleared by finish before it runs, so a second dismissal cannot run it twice.
     */
    private Runnable done;
    private final FlowAvailability.ActivityProvider activityProvider;
    /**
     * release and setPreRender post their WebView work to the main looper through this handler
     * instead of doing it on the calling thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    WebViewFlow(String url, FlowEvent event, FlowAvailability.ActivityProvider activityProvider) {
        this.url = url;
        this.event = event;
        this.activityProvider = activityProvider;
    }

    @Override
    void show(Activity activity, Runnable done) {
        this.done = done;
        // A page loaded early is shown as it is; otherwise loading starts now, and this activity
        // also hosts the error dialog.
        if (webView == null) {
            load(activity);
        }
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        // Each way the dialog ends arrives here: the page's close link, the error dialog's close
        // button, or a back press that cancels the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    private void load(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new Client(activity));
        log.debug("load " + url);
        webView.loadUrl(url);
    }

    /**
     * Handles the page's own links: "close:" and "forward:<tag>"; others load in place.
     */
    boolean handle(String link) {
        if (link.startsWith("close:")) {
            // Dismissing fires the dismiss listener, which calls finish; if no dialog exists yet,
            // the link is still consumed and nothing else happens.
            if (dialog != null) dialog.dismiss();
            return true;
        }
        if (link.startsWith("forward:")) {
            // The rest of the link is URL-decoded, so "forward:daily%20bonus" yields the tag
            // "daily bonus"; the dialog stays open, and the callback runs on the Dispatcher
            // thread.
            final String tag = Uri.decode(link.substring("forward:".length()));
            Dispatcher.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    event.forwardToCallback(tag);
                }
            });
            return true;
        }
        // false lets the WebView load the link in place.
        return false;
    }

    private void finish() {
        Runnable d = done;
        done = null;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (d != null) d.run();
    }

    /**
     * Drops the page unless it is on screen.
     */
    @Override
    public void release() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A page inside a showing dialog is kept, and finish destroys it when that dialog
                // is dismissed.
                if (webView != null && (dialog == null || !dialog.isShowing())) {
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }

    /**
     * With pre-render on, the page starts loading now, before the flow is shown.
     */
    @Override
    public void setPreRender(boolean preRender) {
        super.setPreRender(preRender);
        if (preRender) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = activityProvider.getActivity();
                    // Without an activity, nothing is preloaded and show loads the page later; a
                    // page that is already loaded is not loaded again.
                    if (webView == null && activity != null) load(activity);
                }
            });
        }
    }

    private final class Client extends WebViewClient {
        private final Activity activity;

        Client(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from navigating, so close: and forward: links are
            // never loaded as pages.
            return handle(request.getUrl().toString());
        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of images, scripts and other sub-resources are ignored; only a failed main
            // page asks the user.
            if (!request.isForMainFrame()) return;
            new AlertDialog.Builder(activity)
                    .setTitle(ErrorDialogStrings.get("webViewErrorDialogTitle"))
                    .setMessage(ErrorDialogStrings.get("webViewErrorDialogQuestion"))
                    .setPositiveButton(ErrorDialogStrings.get("webViewErrorDialogReload"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            view.reload();
                        }
                    })
                    .setNegativeButton(ErrorDialogStrings.get("webViewErrorDialogClose"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Closing dismisses the flow's dialog, which ends the flow through
                            // finish.
                            if (dialog != null) dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
