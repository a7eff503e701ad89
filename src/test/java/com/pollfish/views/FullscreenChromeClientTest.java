/*
 * Tests FullscreenChromeClient. It handles JS prompts that begin with a bridge prefix followed by
 * JSON {name, args}. For such a prompt it calls the named @JavascriptInterface method on the
 * bridge target and confirms the prompt with a JSON result or error. It also moves a custom view
 * into the container for fullscreen and back out. setUp builds an activity whose content is a
 * FrameLayout holding a SurveyWebView.
 */
package com.pollfish.views;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullscreenChromeClientTest {

    public static class Target {
        boolean reset;

        @JavascriptInterface
        public String add(String a, String b) {
            // Non-numeric text throws NumberFormatException, which the error test looks for in the
            // confirmed error.
            return String.valueOf(Integer.parseInt(a) + Integer.parseInt(b));
        }

        public void reset() {
            reset = true;
        }
    }

    private Activity activity;
    private FrameLayout container;
    private SurveyWebView webView;
    private FullscreenChromeClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        webView = new SurveyWebView(activity);
        container.addView(webView);
        client = new FullscreenChromeClient(activity, container, new View(activity), webView);
    }

    /**
     * Sends one prompt and returns a one-slot array holding the confirmed string. That slot stays
     * null if the client never confirms. The handled flag is passed back through the caller's
     * array.
     */
    private static String[] prompt(FullscreenChromeClient client, String message, boolean[] handled) {
        final String[] confirmed = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        handled[0] = client.onJsPrompt(null, "file:///", message, "", result);
        return confirmed;
    }

    @Test
    public void promptCallsTargetMethodAndConfirmsResult() throws Exception {
        client.setJsBridge(new Target(), "bridge:", true);
        boolean[] handled = new boolean[1];
        // The JSON numbers 2 and 3 reach add's String parameters, and the sum comes back as result
        // "5".
        String[] confirmed = prompt(client, "bridge:{\"name\":\"add\",\"args\":[2,3]}", handled);
        assertTrue(handled[0]);
        assertEquals("5", new JSONObject(confirmed[0]).getString("result"));
    }

    @Test
    public void promptIgnoredWhenDisabledForeignOrUnknown() {
        boolean[] handled = new boolean[1];
        client.setJsBridge(new Target(), "bridge:", false);
        // A disabled bridge leaves even a well-formed prompt unhandled.
        prompt(client, "bridge:{\"name\":\"add\",\"args\":[1,1]}", handled);
        assertFalse(handled[0]);
        client.setJsBridge(new Target(), "bridge:", true);
        // A message without the prefix is not handled.
        prompt(client, "hello", handled);
        assertFalse(handled[0]);
        // An unknown method name is neither handled nor confirmed.
        String[] confirmed = prompt(client, "bridge:{\"name\":\"missing\",\"args\":[]}", handled);
        assertFalse(handled[0]);
        assertNull(confirmed[0]);
        Target target = new Target();
        client.setJsBridge(target, "bridge:", true);
        // reset lacks @JavascriptInterface, so it is not called and the prompt is not handled.
        prompt(client, "bridge:{\"name\":\"reset\",\"args\":[]}", handled);
        assertFalse(handled[0]);
        assertFalse(target.reset);
    }

    @Test
    public void promptErrorsReachTheScript() throws Exception {
        client.setJsBridge(new Target(), "bridge:", true);
        boolean[] handled = new boolean[1];
        // Text after the prefix that is not JSON is still handled, and the prompt is confirmed
        // with an error.
        String[] confirmed = prompt(client, "bridge:not json", handled);
        assertTrue(handled[0]);
        assertTrue(new JSONObject(confirmed[0]).has("error"));
        // A failure inside the target method reaches the script in the error text.
        confirmed = prompt(client, "bridge:{\"name\":\"add\",\"args\":[1,\"x\"]}", handled);
        assertTrue(handled[0]);
        assertTrue(new JSONObject(confirmed[0]).getString("error").contains("NumberFormatException"));
    }

    @Test
    public void customViewEntersAndLeavesFullscreen() {
        final List<Boolean> changes = new ArrayList<>();
        final boolean[] hidden = new boolean[1];
        // Records each fullscreen change, true on entering and false on leaving.
        client.setFullscreenListener(changes::add);
        FrameLayout video = new FrameLayout(activity);
        // Showing the view puts it into the container and locks the screen orientation.
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(client.isInFullscreen());
        assertSame(container, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        // The first exit returns true, detaches the view and runs the hide callback. The second
        // exit returns false and sends no extra change.
        assertTrue(client.exitFullscreen());
        assertFalse(client.isInFullscreen());
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertFalse(client.exitFullscreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(List.of(true, false), changes);
    }
}
