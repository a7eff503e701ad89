/*
 * Runs video and playable campaigns against PersonaServer. The video campaign is driven through
 * UnityBridge and the playable through CampaignAd with an AdListener. setUp starts the server,
 * sets the Unity activity, initializes the bridge and waits for ConfigureSuccess. It also makes
 * every MediaPlayer source report 3000 ms. Each test takes the intent that show started, builds
 * that activity by hand, drives it, and checks Unity messages, listener calls and the requests the
 * server recorded.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import host.OfferUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.util.AdSettings;
import standin.PersonaServer;

/** Video and playable campaigns, from Unity and from the app API, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PersonaServer.start();
        Hosting.newProcess();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityBridge.init("Game", "demo-app", "{}");
        Hosting.await(() -> Hosting.unityMessages().contains("ConfigureSuccess"));
        // MediaInfo(3000, 0): each source reports a 3000 ms duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void unityVideoIsCachedShownAndRewarded() throws Exception {
        UnityBridge.campaignCanView("Game", "video-1");
        Hosting.await(() -> Hosting.unityMessages().contains(
                "Game CanViewCampaignCallback {\"placementId\":\"video-1\",\"canView\":true}"));
        // Loading sends the precache callback, after which campaignIsReady is true.
        UnityBridge.campaignLoad("Game", "video-1");
        Hosting.await(() -> Hosting.unityMessages().contains("Game PrecacheCampaignCallback {\"placementId\":\"video-1\"}"));
        assertTrue(UnityBridge.campaignIsReady("video-1"));

        UnityBridge.campaignShow("video-1");
        // show only records the started intent, so the test builds the activity from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("landscape", intent.getStringExtra("ort"));
        ActivityController<CampaignVideoActivity> screen = Robolectric.buildActivity(CampaignVideoActivity.class, intent).setup();
        CampaignVideoActivity activity = screen.get();
        assertTrue(UnityBridge.campaignIsShowing("video-1"));
        String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        assertFalse(page.contains("{{"));
        assertTrue(page.contains("file://"));

        SurfaceView surface = OfferUser.find(activity.rootLayout, SurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        // The fake surface is never created by itself, so each callback is told by hand. This lets
        // playback start and the impression POST follow.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Matches an impression POST with no further path segment, which is not the click request.
        Hosting.await(() -> has("POST /api/impressions/[^/ ]+$"));
        // The first ImageView in the layout is the sound toggle. A click switches it to sound_off.
        ImageView sound = OfferUser.find(activity.rootLayout, ImageView.class);
        sound.performClick();
        assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        // Closing sends Unity the reward callback with amount 5.
        activity.onCloseClicked();
        Hosting.await(() -> Hosting.unityMessages().contains(
                "Game DidReceiveRewardCampaignCallback {\"placementId\":\"video-1\",\"amount\":5}"));
        // The private mediaPlayer field is read by reflection so its state can be checked.
        java.lang.reflect.Field field = CampaignVideoActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(activity);
        activity.replay();
        // Runs the main-looper work that replay posted before checking playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        activity.closeAd();
        screen.pause().stop().destroy();
        // After the screen is destroyed, the player has reached END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        Hosting.await(() -> Hosting.unityMessages().contains("Game CloseCampaignCallback {\"placementId\":\"video-1\"}"));
        assertFalse(UnityBridge.campaignIsShowing("video-1"));
    }

    @Test
    public void appPlayableIsUnzippedShownAndClicked() throws Exception {
        // Listener calls are appended here, so the assertions check their order.
        final StringBuilder calls = new StringBuilder();
        CampaignAd ad = CampaignAd.get("inter-1").setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                calls.append("loaded ");
            }

            @Override
            public void onAdClicked() {
                calls.append("clicked ");
            }

            @Override
            public void onAdClosed() {
                calls.append("closed ");
            }
        });
        ad.load();
        Hosting.await(() -> calls.toString().equals("loaded "));
        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CampaignPlayableActivity> screen = Robolectric.buildActivity(CampaignPlayableActivity.class, intent).setup();
        CampaignPlayableActivity activity = screen.get();
        // The activity itself is the script interface named "Android".
        assertSame(activity, shadowOf(activity.webView).getJavascriptInterface("Android"));
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        // The loaded page is a file in the unpacked directory, which must also hold game.js and an
        // index.html with the canvas.
        File dir = new File(Uri.parse(page).getPath()).getParentFile();
        assertTrue(new File(dir, "game.js").exists());
        assertTrue(AdSettings.readFile(new File(dir, "index.html")).contains("<canvas id=\"c\">"));
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        // The close button stays hidden until the main looper is advanced 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());

        // A click reaches onAdClicked and posts a click under the impression.
        activity.reportClick();
        Hosting.await(() -> calls.toString().equals("loaded clicked ") && has("POST /api/impressions/.+/click"));
        // The WebView then loads the server's /track URL. The port is read from the URL that
        // PersonaServer.start returns.
        assertEquals("http://127.0.0.1:" + Uri.parse(PersonaServer.start()).getPort() + "/track/com.example.puzzle",
                shadowOf(activity.webView).getLastLoadedUrl());
        // Store links are taken over: the override returns true and a market intent is started
        // that keeps only id, dropping hl.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView,
                "https://play.google.com/store/apps/details?id=com.example.puzzle&hl=en"));
        assertEquals("market://details?id=com.example.puzzle", shadowOf(app).getNextStartedActivity().getDataString());
        screen.pause().stop().destroy();
        // Destroying the screen triggers onAdClosed.
        Hosting.await(() -> calls.toString().endsWith("closed "));
    }

    /**
     * Full-match regex against each recorded request line. For example, "POST
     * /api/impressions/abc" matches the impression pattern, but ".../abc/click" does not, because
     * [^/ ]+$ excludes slashes.
     */
    private static boolean has(String pattern) {
        List<String> all = PersonaServer.received();
        return all.stream().anyMatch(r -> r.matches(pattern));
    }
}
