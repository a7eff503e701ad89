/*
 * Robolectric tests that build flows from the default configuration served by the test server and
 * run them through FlowAvailability, with OfferUser acting as the user. setUp starts the server
 * and the dispatcher, then creates OfferFlows on the dispatcher thread and feeds it the config. It
 * also wires a FlowFactory and a FlowAvailability to one activity. The tests wait through
 * OfferHosting.await, which runs the main looper. They then count which server paths were
 * requested, or read the Unity messages printed.
 */
package com.obrorio.android;

import static com.obrorio.android.OfferHosting.asked;
import static com.obrorio.android.OfferHosting.await;
import static com.obrorio.android.OfferHosting.onDispatcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.flow.Flow;
import com.obrorio.android.flow.FlowAvailability;
import com.obrorio.android.flow.FlowFactory;
import com.obrorio.android.flow.OfferFlows;
import com.obrorio.android.storage.ExternalFileStorage;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.unity.UnityObrorio;

import host.OfferUser;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in's video and HyprMX flows, as the core builds and feeds their players. */
@RunWith(RobolectricTestRunner.class)
public class OffersJobTest {
    private Application app;
    private JSONObject config;
    private OfferFlows offers;
    private FlowFactory factory;
    private FlowAvailability availability;

    @Before
    public void setUp() throws Exception {
        String server = OfferHosting.start();
        app = RuntimeEnvironment.getApplication();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The config is fetched over HTTP from /config/default, decoded as UTF-8 and parsed once;
        // both OfferFlows and the flow lookups use it.
        config = new JSONObject(new String(new URL(server + "/config/default").openStream().readAllBytes(), StandardCharsets.UTF_8));
        final Core core = new Core();
        // OfferFlows is built and configured on the dispatcher thread, where the SDK's own calls
        // run.
        offers = onDispatcher(() -> {
            ExternalFileStorage storage = new ExternalFileStorage(activity);
            OfferFlows made = new OfferFlows(activity, new UrlBuilder(), storage, storage.getPartialsDir(), core);
            made.updateConfig(config, null);
            return made;
        });
        // The factory has no UrlBuilder, and its activity supplier returns the test activity;
        // setOfferFlows is called before any flow is created.
        factory = new FlowFactory(null, () -> activity);
        factory.setOfferFlows(offers);
        availability = new FlowAvailability(() -> activity);
    }

    private Flow flow(String event, String name) throws Exception {
        // Looks up events.<event>.flows.<name>; a missing key throws JSONException.
        JSONObject json = config.getJSONObject("events").getJSONObject(event).getJSONObject("flows").getJSONObject(name);
        return onDispatcher(() -> factory.createFlow(factory.createConfig(new JsonMerger(json)), availability, null));
    }

    private void awaitClosed() throws Exception {
        // A flow counts as finished once availability is back to Available.
        await(() -> availability.getState() == FlowAvailability.AvailabilityState.Available);
    }

    @Test
    public void videoFlowPlaysTheCachedVideoFiresItsPixelsAndSendsTheEndcapClick() throws Exception {
        // Waits until offer-7's video is reported loaded, so the flow plays a cached file.
        await(() -> offers.getLoadedVts().contains("offer-7"));
        availability.runFlow(flow("watch_video", "racer_trailer"));
        // The shadow application records started activities; a non-null peek means the flow
        // launched its player.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("VideoContainerActivity", OfferUser.open());
        // Reports playback at 2 and 6 and then the end, which should give one progress pixel and
        // one complete pixel.
        OfferUser.watch(2);
        OfferUser.watch(6);
        OfferUser.end();
        assertTrue(OfferUser.tap("https://example.com/install"));
        String started = null;
        // The store intent can start a little after the tap, so open is polled up to 30 times.
        for (int i = 0; i < 30 && started == null; i++) started = OfferUser.open();
        assertEquals("android.intent.action.VIEW market://details?id=com.example.racer", started);
        awaitClosed();
        // Each path is counted with its query, so these match only the pixels for vic v1.
        assertEquals(1, asked("/pixel/progress?vic=v1"));
        assertEquals(1, asked("/pixel/complete?vic=v1"));
        assertEquals(1, asked("/endcap_click/v1"));
        assertEquals(0, asked("/pixel/cancel?vic=v1"));
    }

    @Test
    public void hyprMXFlowShowsTheOfferAndItsRewardReachesUnity() throws Exception {
        UnityObrorio.staticRegisterUnityDelegate("ObrorioReceiver");
        Obrorio.setRewardsListener(new UnityObrorio());
        // Retries creating the partner flow until the factory returns one, meaning the offer is
        // ready.
        await(() -> factory.createFlow(factory.createConfig(new JsonMerger(
                config.getJSONObject("events").getJSONObject("bonus_offer").getJSONObject("flows").getJSONObject("partner_offer"))),
                availability, null) != null);
        // Drains earlier output so the later check sees only this flow's messages.
        OfferHosting.unityMessages();
        availability.runFlow(flow("bonus_offer", "partner_offer"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("HyprMXActivity", OfferUser.open());
        awaitClosed();
        String unity = OfferHosting.unityMessages();
        // currency_value 50, capped by currency_max 40
        assertTrue(unity, unity.contains("ObrorioReceiver handleMessage |") && unity.contains("|method:Rewards|")
                && unity.contains("|reward:40|") && unity.contains("|rewardId:coins|"));
    }
}
