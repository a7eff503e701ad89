/*
 * Builds an activity whose content is a FrameLayout holding a SurveyWebView, installs a
 * FullscreenChromeClient on that view with a bridge object, then plays the WebView's part by
 * calling the client's callbacks by hand. First a prompt message is passed to onJsPrompt, and the
 * prompt's confirmed string is printed. Then a custom view is shown and fullscreen is left, with
 * the container's child count printed before and after.
 */
package host;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.FrameLayout;

import com.pollfish.views.FullscreenChromeClient;
import com.pollfish.views.SurveyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * FullscreenChromeClient as an app uses it on a SurveyWebView: the page's prompt calls a method of
 * the JS target, and a video's custom view goes fullscreen in the container and back.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenExample {

    /**
     * The object given to setJsBridge; greet is the method the prompt message below names in its
     * "name" field.
     */
    public static class SurveyBridge {
        @JavascriptInterface
        public String greet(String name) {
            return "hello " + name;
        }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        SurveyWebView webView = new SurveyWebView(activity);
        container.addView(webView);
        FullscreenChromeClient client = new FullscreenChromeClient(activity, container, new View(activity), webView);
        webView.setWebChromeClient(client);
        // The prompt message handed to onJsPrompt begins with this "survey:" prefix, and JSON with
        // "name" and "args" follows it.
        client.setJsBridge(new SurveyBridge(), "survey:", true);
        client.setFullscreenListener(inFullscreen -> System.out.println("fullscreen " + inFullscreen));

        // what the WebView hands the client when the page runs prompt('survey:{...}')
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                System.out.println("confirmed " + ((JsPromptResult) r).getStringResult());
            }
        });
        // Called directly because Robolectric runs no page script; with "args" ["player"], greet
        // would return "hello player".
        client.onJsPrompt(webView, "https://survey.local/", "survey:{\"name\":\"greet\",\"args\":[\"player\"]}", "", result);

        FrameLayout video = new FrameLayout(activity);
        // The callback only prints, so the output shows whether and when the client lets go of the
        // custom view.
        client.onShowCustomView(video, () -> System.out.println("custom view hidden"));
        // Comparing this count with the one after exitFullscreen shows what showing and leaving
        // the custom view did to the container.
        System.out.println("container children " + container.getChildCount());
        client.exitFullscreen();
        System.out.println("container children " + container.getChildCount());
    }
}
