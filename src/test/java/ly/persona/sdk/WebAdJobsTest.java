/*
 * Shows the app wall, the offer wall and the popup offer through UnityBridge and PopupOfferAd
 * against PersonaServer. The ads ask to start an activity, and each test takes that intent from
 * the shadow application and builds the activity with Robolectric to drive its WebView and
 * lifecycle. server holds the server root so expected tracking and page URLs can be compared
 * exactly. Closing is checked by destroying the activity and then waiting for the close callback
 * message sent to Unity.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.util.AdSettings;
import standin.PersonaServer;

/** App wall, offer wall, popup offer: from Unity and the app API, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebAdJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server root without the "/api" suffix, set in setUp.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        // start returns a URL ending in "/api". Removing it leaves the root under which /track,
        // /files and /androidwidget are served.
        server = PersonaServer.start().replace("/api", "");
        Hosting.initializedProcess();
        Hosting.unityMessages();
    }

    @Test
    public void unityAppWallShowsReportsClickAndCloses() throws Exception {
        // The extra JSON parameters are kept and later show up as level=3 in the click query.
        UnityBridge.appWallShow("Game", "wall-1", "{\"level\":\"3\"}");
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        Hosting.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<AppWallActivity> screen = Robolectric.buildActivity(AppWallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        AppWallActivity activity = screen.get();
        assertTrue(UnityBridge.appWallIsShowing("wall-1"));
        // The wall HTML is loaded as data with a base URL, and it must list the Racer app.
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("Racer"));
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // The progress bar stays visible until the page reports 100.
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // The click report must post /click with level=3 from the show parameters followed by
        // sub=wall from the tracking URL, and then load the tracking URL in the WebView.
        activity.reportClick("{\"campaignId\":\"c-video\",\"trackingUrl\":\"" + server + "/track/com.example.racer?sub=wall\"}");
        Hosting.await(() -> PersonaServer.received().stream().anyMatch(
                r -> r.matches("POST /api/impressions/.+/click\\?level=3&sub=wall")));
        Hosting.await(() -> (server + "/track/com.example.racer?sub=wall").equals(shadowOf(activity.webView).getLastLoadedUrl()));
        activity.closeAd();
        // The close callback reaches Unity only once closeAd has run and the activity has been
        // destroyed.
        screen.pause().stop().destroy();
        Hosting.await(() -> Hosting.unityMessages().contains("Game CloseAppWallCallback {\"placementId\":\"wall-1\"}"));
    }

    @Test
    public void appWallThatFailedToLoadOpensNothing() throws Exception {
        // An unknown wall id gives a FailureAppWallCallback.
        UnityBridge.appWallShow("Game", "no-such-wall");
        Hosting.await(() -> Hosting.unityMessages().contains("Game FailureAppWallCallback"));
        Hosting.await(() -> !AppWallAd.get("no-such-wall").isLoading());
        // Idling the looper flushes any posted start, so the null check below cannot pass too
        // early.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(UnityBridge.appWallIsReady("no-such-wall"));
    }

    @Test
    public void offerWallPageCarriesUserAndClickId() throws Exception {
        // The offer wall takes the app id as its placement id. clickId from the extra JSON must
        // reach the page as pub_click_id.
        UnityBridge.offerWallShow("Game", "demo-app", "{\"clickId\":\"abc\"}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<OfferWallActivity> screen = Robolectric.buildActivity(OfferWallActivity.class, intent).setup();
        Uri page = Uri.parse(shadowOf(screen.get().webView).getLastLoadedUrl());
        // Only scheme, authority and path are compared, because the query parameters are checked
        // one by one below.
        assertEquals(server + "/androidwidget/", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertEquals("demo-app", page.getQueryParameter("appid"));
        assertEquals(Personaly.CONFIG.getUserId(), page.getQueryParameter("userid"));
        assertEquals("abc", page.getQueryParameter("pub_click_id"));
        assertTrue(UnityBridge.offerWallIsShowing("demo-app"));
        screen.pause().stop().destroy();
        Hosting.await(() -> Hosting.unityMessages().contains("Game CloseOfferWallCallback {\"placementId\":\"demo-app\"}"));
    }

    @Test
    public void popupOfferFillsTemplateShowsClicksAndCloses() throws Exception {
        final StringBuilder calls = new StringBuilder();
        // Each callback appends a token, and a failure appends the Throwable's text.
        PopupOfferAd ad = PopupOfferAd.get("popup-1").setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                calls.append("loaded ");
            }

            @Override
            public void onAdShowed() {
                calls.append("showed ");
            }

            @Override
            public void onAdClicked() {
                calls.append("clicked ");
            }

            @Override
            public void onAdClosed() {
                calls.append("closed ");
            }

            @Override
            public void onAdFailed(Throwable error) {
                calls.append(error).append(' ');
            }
        });
        ad.load();
        Hosting.await(() -> calls.toString().equals("loaded "));
        ad.show();
        Hosting.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // After show the ad still reports itself ready.
        assertTrue(ad.isReady());
        ActivityController<PopupOfferActivity> screen = Robolectric.buildActivity(PopupOfferActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        PopupOfferActivity activity = screen.get();
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        // The page is a file URI of the template with the offer's values filled in.
        String html = AdSettings.readFile(new File(Uri.parse(page).getPath()));
        assertTrue(html.contains("<h1>Farm Days</h1><p>Get 50 coins</p>"));
        // No "{{" may remain, so every placeholder was replaced.
        assertFalse(html.contains("{{"));
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, page);
        // The page finishes twice, so the expected log allows one or more "showed " tokens.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, page);

        activity.click("ignored");
        // The click must log "clicked" and post an impression click without a query.
        Hosting.await(() -> calls.toString().matches("loaded (showed )+clicked ")
                && PersonaServer.received().stream().anyMatch(r -> r.matches("POST /api/impressions/.+/click")));
        Hosting.await(() -> (server + "/track/com.example.farm").equals(shadowOf(activity.webView).getLastLoadedUrl()));
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView,
                "https://play.google.com/store/apps/details?id=com.example.farm");
        assertEquals("market://details?id=com.example.farm", shadowOf(app).getNextStartedActivity().getDataString());
        activity.closeAd();
        screen.pause().stop().destroy();
        assertTrue(calls.toString().endsWith("clicked closed "));

        // Fills "{{price}}" from the parsed offer, giving "<b>$5</b>". The offer's target URL then
        // points to the written file.
        PopupOffer priced = PopupOffer.parsePopupOffer(new RestClient.Response(200, "{\"offer\":{\"price\":\"$5\"}}"));
        assertTrue(DownloadManager.downloadPopup("<b>{{price}}</b>", priced));
        assertEquals("<b>$5</b>", AdSettings.readFile(new File(Uri.parse(priced.offer.getTargetUrl()).getPath())));
    }
}
