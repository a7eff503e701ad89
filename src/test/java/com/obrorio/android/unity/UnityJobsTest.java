package com.obrorio.android.unity;

import android.app.Activity;

import com.obrorio.android.OnDispatcher;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.FlowUser;
import host.RhinoWebView;
import standin.ObrorioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The jobs C1-C6 as Unity calls them, against the stand-in server and its flow script. One test
 * method: the SDK starts once per process, and Robolectric resets the main looper between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class UnityJobsTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        ObrorioServer.start();
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private void expect(String message) throws Exception {
        assertTrue(out.toString(), OnDispatcher.await(() -> out.toString().contains(message), 8000));
    }

    @Test
    public void unityHostJobs() throws Exception {
        c1StartAnswersIdsAndKnowsTheConfiguredEvents();
        c2EventsReportStatusAvailabilityAndTouchpoint();
        c3FireOpensTheFlowForwardsAndClosesOrIsUnavailable();
        c4ImpressionCallsTheFlowsImpressionUrl();
        c5CarouselWrapsOverTheBrainsOffers();
        c6PlayerStateIsKeptAndTheLowBalanceEventPicksItsCurrency();
    }

    private void c1StartAnswersIdsAndKnowsTheConfiguredEvents() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityObrorio.staticRegisterUnityDelegate("R");
        UnityObrorio.staticInitApp("demo-key", "p1");
        assertTrue(OnDispatcher.await(() -> UnityObrorio.getConfigEventNames().contains("store"), 15000));
        assertEquals("demo-key", UnityObrorio.staticGetAppKey());
        assertEquals("p1", UnityObrorio.staticGetSid());
        assertTrue(UnityObrorio.getConfigEventNames().contains("level_complete"));
    }

    private void c2EventsReportStatusAvailabilityAndTouchpoint() throws Exception {
        int id = UnityEvent.staticEventWithName("level_complete", "|level:3|");
        assertEquals(id, UnityObrorio.registerEvent(UnityObrorio.getEvent(id).getTPEvent()));
        UnityEvent.staticSetOnStatusChange(id);
        expect("OnEventStatusChangeResponse |event_index:" + id + "|status:1|");
        UnityEvent.staticIsAvailable(id);
        expect("IsAvailableResponse |available:true|event_index:" + id + "|");
        assertEquals("|title:Double your coins|button:Open|", UnityEvent.staticTouchpointInfo(id));
        int none = UnityEvent.staticEventWithName("game_over", "");
        UnityEvent.staticSetOnStatusChange(none);
        expect("OnEventStatusChangeResponse |event_index:" + none + "|status:0|");
    }

    private void c3FireOpensTheFlowForwardsAndClosesOrIsUnavailable() throws Exception {
        int id = UnityEvent.staticEventWithName("level_complete", "");
        UnityEvent.staticFire(id);
        expect("|method:DidOpenEvent|delegate_type:events|event_index:" + id + "|");
        assertTrue(OnDispatcher.await(() -> FlowUser.forward("shop"), 5000));
        expect("|method:OpenFlow|delegate_type:events|flow_id:shop|event_index:" + id + "|");
        assertTrue(FlowUser.close());
        expect("|method:DidCloseEvent|delegate_type:events|event_index:" + id + "|");
        int bonus = UnityEvent.staticEventWithName("daily_bonus", "");
        UnityEvent.staticFire(bonus);
        for (String page : new String[] {"/flow/rewards?sid=p1&completion_ids=%5B%5D", "/flow/bonus"}) {
            assertTrue(page, OnDispatcher.await(() -> String.valueOf(FlowUser.page()).endsWith(page), 5000));
            assertTrue(FlowUser.close());
        }
        expect("|method:DidCloseEvent|delegate_type:events|event_index:" + bonus + "|");
        int none = UnityEvent.staticEventWithName("game_over", "");
        UnityEvent.staticFire(none);
        expect("|method:EventIsUnavailable|delegate_type:events|event_index:" + none + "|");
    }

    private void c4ImpressionCallsTheFlowsImpressionUrl() throws Exception {
        int id = UnityEvent.staticEventWithName("level_complete", "");
        UnityEvent.staticSetOnStatusChange(id);
        expect("|event_index:" + id + "|status:1|");
        UnityEvent.staticFireImpression(id);
        assertTrue(OnDispatcher.await(() -> ObrorioServer.received().contains(
                "/impression/double_coins?app_id=demo-key&sid=p1"), 5000));
    }

    private void c5CarouselWrapsOverTheBrainsOffers() throws Exception {
        int id = UnityEvent.staticEventWithName("store", "");
        UnityEvent.staticSetOnStatusChange(id);
        expect("|event_index:" + id + "|status:1|");
        assertEquals(2, UnityEvent.staticGetOfferCount(id));
        assertEquals("|title:Small pack|price:0.99|", UnityEvent.staticTouchpointInfo(id));
        assertEquals(1, UnityEvent.staticNextOffer(id));
        assertEquals("|title:Big pack|price:4.99|", UnityEvent.staticTouchpointInfo(id));
        assertEquals(0, UnityEvent.staticNextOffer(id));
        assertEquals(1, UnityEvent.staticPreviousOffer(id));
        assertEquals(1, UnityEvent.staticGetOfferIndex(id));
    }

    private void c6PlayerStateIsKeptAndTheLowBalanceEventPicksItsCurrency() throws Exception {
        State.staticSetGender(7);
        assertEquals(0, State.staticGetGender());
        State.staticSetGender(2);
        State.staticSetLevel(12);
        State.staticSetBalance(150, "gold");
        State.staticSetCustomParamValue("guild", "owls");
        assertEquals(2, State.staticGetGender());
        assertEquals(12, State.staticGetLevel());
        assertEquals("|gold:150|", State.staticBalances());
        assertEquals("|guild:owls|", State.staticCustomParams());
        int id = State.staticEventLowBalance("gems", 500, 7);
        UnityEvent.staticSetOnStatusChange(id);
        expect("|event_index:" + id + "|status:1|");
        assertEquals("|title:Gems top-up|", UnityEvent.staticTouchpointInfo(id));
    }
}
