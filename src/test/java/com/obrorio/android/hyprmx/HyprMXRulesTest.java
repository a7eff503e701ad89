/*
 * Robolectric test of HyprMXManager's rules for when an offer is available and when a reward is
 * paid. It drives the stubbed HyprMXPresentation through its static offersAvailable and
 * completeOffers flags and uses the OfferHosting helpers to run code on the dispatcher and to
 * await conditions. The manager is built and configured on the dispatcher with a callback that
 * records rewards, and the restore method puts the static flags back after the test.
 */
package com.obrorio.android.hyprmx;

import static com.obrorio.android.OfferHosting.await;
import static com.obrorio.android.OfferHosting.onDispatcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Looper;

import com.hyprmx.android.sdk.HyprMXPresentation;
import com.obrorio.android.OfferHosting;
import com.obrorio.android.configuration.JsonMerger;

import host.OfferUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HyprMXRulesTest {

    /**
     * The flags are static, so they are reset here so other tests see them set to true.
     */
    @After
    public void restore() {
        HyprMXPresentation.offersAvailable = true;
        HyprMXPresentation.completeOffers = true;
    }

    @Test
    public void offerIsAvailableOnlyWhilePreparedAndNotShownAndACancelledOneGivesNoReward() throws Exception {
        OfferHosting.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HyprMXPresentation.offersAvailable = false;
        HyprMXPresentation.completeOffers = false;
        List<String> rewards = new ArrayList<>();
        // availability_check_interval is 1 so that availability is checked again soon after the
        // flags change.
        JSONObject json = new JSONObject().put("distributor_id", "d").put("property_id", "p")
                .put("currency_title", "gems").put("currency_value", "3").put("availability_check_interval", 1);
        HyprMXManager manager = onDispatcher(() -> {
            HyprMXManager made = new HyprMXManager(activity);
            made.setOfferCallback((title, value) -> rewards.add(title + " " + value));
            made.setConfig(Collections.singletonMap("h1", new HyprMXConfig(new JsonMerger(json))));
            return made;
        });
        // Waits, then idles the main looper, so the first availability check runs while
        // offersAvailable is false.
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(onDispatcher(() -> manager.isAvailable("h1")));
        // the next availability check finds offers
        HyprMXPresentation.offersAvailable = true;
        await(() -> manager.isAvailable("h1"));
        onDispatcher(() -> {
            // Showing the offer uses up the prepared one, so the manager reports it unavailable
            // until it is prepared again.
            manager.fire("h1");
            return null;
        });
        await(() -> !manager.isAvailable("h1"));
        // the person cancels; closing prepares the next offer
        assertEquals("HyprMXActivity", OfferUser.open());
        await(() -> manager.isAvailable("h1"));
        // The cancelled offer must not have reached the reward callback.
        assertEquals(Collections.emptyList(), rewards);
    }
}
