package host;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Acts the person in front of a flow page of com.obrorio.android (Robolectric loads no page): the
 * page's links "forward:<tag>" and "close:" go to the page's WebViewClient, as a tap would send them.
 */
public final class FlowUser {
    private FlowUser() {
    }

    public static boolean forward(String tag) {
        return tap("forward:" + Uri.encode(tag));
    }

    public static boolean close() {
        return tap("close:");
    }

    /** The URL of the flow page on screen, or null. */
    public static String page() {
        WebView page = shown();
        return page == null ? null : shadowOf(page).getLastLoadedUrl();
    }

    private static WebView shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView());
    }

    private static boolean tap(final String link) {
        WebView page = shown();
        if (page == null) return false;
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
