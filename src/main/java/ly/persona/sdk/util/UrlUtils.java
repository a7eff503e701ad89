package ly.persona.sdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

import ly.persona.sdk.Personaly;

public final class UrlUtils {

    /**
     * The name under which ad pages reach the activity's @JavascriptInterface methods.
     */
    public static final String JS_INTERFACE = "Android";

    private UrlUtils() {
    }

    /**
     * "wifi", "mobile", another network type name in lower case, or "none".
     */
    public static String getConnectionType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) Personaly.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return "none";
            return info.getTypeName().toLowerCase(Locale.US);
        } catch (Throwable t) {
            return "none";
        }
    }

    /**
     * {width, height} of the display in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    /**
     * 1 = portrait, 2 = landscape (Configuration.ORIENTATION_*).
     */
    public static int getScreenOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            orientation = metrics.heightPixels >= metrics.widthPixels
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Enables scripts, gives the page the activity's @JavascriptInterface methods, and lets it
     * read the cached ad files.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public static void setupWebView(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.addJavascriptInterface(activity, JS_INTERFACE);
    }

    /**
     * A Play Store address: market:// or a play.google.com store page.
     */
    public static boolean isStoreUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "market".equalsIgnoreCase(uri.getScheme())
                || ("play.google.com".equalsIgnoreCase(uri.getHost()) && String.valueOf(uri.getPath()).startsWith("/store"));
    }

    /**
     * A link that the device, not the WebView, should open: the store or a non-web scheme.
     */
    public static boolean isInternalUrl(String url) {
        return isStoreUrl(url) || isDeepLink(url);
    }

    /**
     * A link into another app: any scheme other than the web's and the WebView's own.
     */
    public static boolean isDeepLink(String url) {
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) return false;
        switch (scheme.toLowerCase(Locale.US)) {
            case "http":
            case "https":
            case "file":
            case "about":
            case "data":
            case "javascript":
                return false;
            default:
                return true;
        }
    }

    public static void openUrlInBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the app's store page in the store app, or on the web when no store app is there.
     */
    public static void openPlayStore(Activity activity, String appId) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            openUrlInBrowser(activity, "https://play.google.com/store/apps/details?id=" + appId);
        }
    }
}
