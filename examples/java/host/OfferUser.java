package host;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Acts the person in front of an offer shown in an activity of its own (Robolectric plays no
 * video): open() tells the activity last started, watch() plays the video for a
 * while, end() plays it to its end, tap() follows an endcap link, close() taps the close button.
 */
public final class OfferUser {
    private OfferUser() {
    }

    /**
     * Shows the activity the SDK started last (UnityHost creates it): its class name (for an intent
     * to another app, its action and data), or null when nothing was started since the last look.
     */
    public static String open() {
        idle(Duration.ZERO);
        String started = UnityHost.lastStarted;
        UnityHost.lastStarted = null;
        return started;
    }

    /** Plays the open video (10 s long) up to the given second. */
    public static int watch(int seconds) {
        VideoView video = find(root(), VideoView.class);
        if (shadowOf(video).getCurrentVideoState() != org.robolectric.shadows.ShadowVideoView.START) {
            shadowOf(video).setDuration(10000);
            shadowOf(video).getOnPreparedListener().onPrepared(null);
        }
        video.seekTo(seconds * 1000);
        idle(Duration.ofSeconds(1));
        return video.getCurrentPosition() / 1000;
    }

    /** Plays the open video to its end. */
    public static void end() {
        shadowOf(find(root(), VideoView.class)).getOnCompletionListener().onCompletion(null);
        idle(Duration.ZERO);
    }

    /** Follows a link of the shown page (the endcap), as a tap would. */
    public static boolean tap(final String link) {
        boolean handled = follow(find(root(), WebView.class), link);
        idle(Duration.ZERO);
        return handled;
    }

    /** Hands the link to the page's WebViewClient, as a tap would. */
    static boolean follow(WebView page, final String link) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    /** Taps the close button, when it shows. */
    public static boolean close() {
        TextView button = closeButton(root());
        if (button == null) return false;
        button.performClick();
        idle(Duration.ZERO);
        return true;
    }

    /** Runs the main looper for the given time (and what it posted); destroys a finished activity. */
    public static void idle(Duration time) {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
        try {
            UnityHost.runActivities();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity top() {
        return UnityHost.launched.get(UnityHost.launched.size() - 1).get();
    }

    private static View root() {
        return top().getWindow().getDecorView();
    }

    /** The first view of the type in the tree under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView closeButton(View view) {
        if (view instanceof TextView && view.hasOnClickListeners() && view.getVisibility() == View.VISIBLE) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = closeButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
