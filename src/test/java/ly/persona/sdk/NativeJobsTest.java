/*
 * Loads native ads for the placement native-1 through UnityBridge and through NativeAd with a
 * listener, then fills NativeAdView layouts and checks the impression, click and store-opening
 * requests that PersonaServer records. The Unity test reads the loaded ads from the JSON payload
 * of a callback message. It reports through the bridge, and follows the store request through the
 * intent into NativeAdActivity. The app test gets its data sets from the listener and drives
 * impression and click through the view tree and a click on the call to action. It also builds a
 * second view from a layout resource to check which views and settings are taken.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import standin.PersonaServer;

/** Native ads loaded and cached, native layout and reporting, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PersonaServer.start();
        Hosting.initializedProcess();
        Hosting.unityMessages();
    }

    @Test
    public void unityNativeLoadCachesAssetsAndReportsByImpression() throws Exception {
        // The callback is expected to list two ads for native-1, with the second one a precached
        // video.
        UnityBridge.nativeLoad("Game", "native-1", true, "all", 2);
        final String[] message = new String[1];
        // unityMessages empties its buffer on every call, so each read is kept in message[0].
        // Otherwise the text that matched would be lost before it could be parsed.
        Hosting.await(() -> (message[0] = Hosting.unityMessages()).contains("PrecacheNativeCallback"));
        // The JSON payload starts at the first brace after the object and method names.
        JSONObject json = new JSONObject(message[0].substring(message[0].indexOf('{')));
        assertEquals("native-1", json.getString("placementId"));
        JSONArray ads = json.getJSONArray("ads");
        assertEquals(2, ads.length());
        JSONObject video = ads.getJSONObject(1);
        assertTrue(video.getBoolean("preCached"));
        assertEquals("video", video.getString("creativeType"));
        // File paths come back as URIs, and Uri.getPath gives the local file that must exist.
        assertTrue(new File(Uri.parse(video.getString("videoFilePath")).getPath()).isFile());
        assertTrue(new File(Uri.parse(ads.getJSONObject(0).getString("iconFilePath")).getPath()).isFile());

        NativeAdView view = new NativeAdView(Robolectric.buildActivity(Activity.class).setup().get());
        // Populating with the video data set hides the image view and shows the container of the
        // video view.
        NativeAd.populateNativeAdLayout(view, NativeAd.get("native-1").getNativeDataSet().get(1));
        assertEquals(View.GONE, view.getMediaView().getImageView().getVisibility());
        assertEquals(View.VISIBLE, ((View) view.getMediaView().getVideoView().getParent()).getVisibility());

        String impression = video.getString("impressionId");
        UnityBridge.reportNativeAdImpressionStarted("native-1", impression);
        UnityBridge.reportNativeAdClicked("native-1", impression, "{\"slot\":\"menu\"}");
        UnityBridge.reportNativeAdImpressionFinished("native-1", impression);
        // The three reports must give three POSTs: the bare impression, /click with the click JSON
        // turned into the slot=menu query, and /finished. The empty branch of the group matches
        // the bare one.
        Hosting.await(() -> received("POST /api/impressions/" + impression + "(|/click\\?slot=menu|/finished)") == 3);

        UnityBridge.openGooglePlayById("native-1", "com.example.racer", impression);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(video.getString("trackingUrl"), intent.getStringExtra("trackingUrl"));
        NativeAdActivity activity = Robolectric.buildActivity(NativeAdActivity.class, intent).setup().get();
        assertEquals(video.getString("trackingUrl"), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("market://details?id=com.example.racer", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void nativeViewIsFilledReportsImpressionAndOpensStoreOnClick() throws Exception {
        final StringBuilder calls = new StringBuilder();
        final List<NativeDataSet> sets = new ArrayList<>();
        // Only image creatives are asked for, and the listener collects whatever data sets arrive.
        NativeAd.get("native-1").setCreativeType("image").setListener(new NativeAdListener() {
            @Override
            public void onNativeDataSetLoaded(List<NativeDataSet> loaded) {
                sets.addAll(loaded);
            }

            @Override
            public void onNativeAdLayoutPopulated(NativeAdLayout layout) {
                calls.append("populated ");
            }

            @Override
            public void onImpressionStarted() {
                calls.append("impression ");
            }

            @Override
            public void onAdClicked() {
                calls.append("clicked ");
            }
        }).load();
        Hosting.await(() -> sets.size() == 1);
        NativeDataSet set = sets.get(0);
        assertEquals("image", set.getCreativeType());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdView view = new NativeAdView(host);
        // The view is attached to the activity so that global layout events reach it.
        host.setContentView(view);
        NativeAd.populateNativeAdLayout(view, set);
        // Populating fills the views from the data set and calls onNativeAdLayoutPopulated.
        Hosting.await(() -> calls.toString().equals("populated "));
        assertEquals("Farm Days", view.getTitleTextView().getText().toString());
        assertEquals("Example Studio", view.getAppDeveloperTextView().getText().toString());
        assertEquals("1200 reviews", view.getReviewsTextView().getText().toString());
        assertEquals(4.5f, view.getRatingBar().getRating(), 0);
        assertEquals("Install", ((TextView) view.getCallToActionView()).getText().toString());
        assertNotNull(view.getIconImageView().getDrawable());
        assertEquals(View.VISIBLE, view.getMediaView().getImageView().getVisibility());

        // Two layout passes must report the impression only once, as the expected log shows.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        // Clicking the call to action logs "clicked", posts /click, marks the set as used and
        // starts NativeAdActivity with the app id.
        view.getCallToActionView().performClick();
        Hosting.await(() -> calls.toString().equals("populated impression clicked ")
                && received("POST /api/impressions/" + set.getImpressionId() + "(|/click)") == 2);
        assertTrue(set.wasUsed());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.farm", intent.getStringExtra("appId"));
        assertEquals(NativeAdActivity.class.getName(), intent.getComponent().getClassName());

        // Only the title view id is mapped on this builder, so the description view is null. The
        // muted config applies to this view alone, and the first view keeps its unmuted default.
        NativeAdView built = new NativeAdView.Builder(host, R.layout.pn_ad_view_layout).titleId(R.id.pn_title)
                .config(NativeAdConfig.create().setVideoMuted(true)).build();
        NativeAd.populateNativeAdLayout(built, set);
        assertEquals("Farm Days", built.getTitleTextView().getText().toString());
        assertNull(built.getDescriptionTextView());
        assertTrue(built.getNativeAdConfig().isVideoMuted());
        assertFalse(view.getNativeAdConfig().isVideoMuted());
    }

    /**
     * Counts recorded requests that match the whole pattern.
     */
    private static int received(String pattern) {
        return (int) PersonaServer.received().stream().filter(r -> r.matches(pattern)).count();
    }
}
