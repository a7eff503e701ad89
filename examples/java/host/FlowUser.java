package host;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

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
        return dialog == null || !dialog.isShowing() ? null : OfferUser.find(dialog.getWindow().getDecorView(), WebView.class);
    }

    private static boolean tap(String link) {
        WebView page = shown();
        return page != null && OfferUser.follow(page, link);
    }
}
