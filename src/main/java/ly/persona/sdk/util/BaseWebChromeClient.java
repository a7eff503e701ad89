/*
 * Subclasses override onLoadComplete, which fires when progress hits 100 for a URL that differs
 * from the last completed one.
 */
package ly.persona.sdk.util;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Tells subclasses once per page when loading reaches 100%.
 */
public class BaseWebChromeClient extends WebChromeClient {

    private String completedUrl;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        String url = String.valueOf(view.getUrl());
        // A repeated 100% report for the same URL, including a reload of it, is ignored until a
        // different URL completes.
        if (newProgress >= 100 && !url.equals(completedUrl)) {
            completedUrl = url;
            onLoadComplete();
        }
    }

    public void onLoadComplete() {
    }
}
