/*
 * Drives the static UnityObrorio, UnityEvent and State entry points as Unity would, then checks
 * three things: the replies they print to System.out, the requests ObrorioServer records, and the
 * pages FlowUser sees. setUp starts the server and sends System.out into a buffer, and expect
 * polls that buffer. The single test runs its steps in a fixed order because each step needs the
 * state earlier ones left. Examples are the app initialized by the first step and reward
 * announcements whose counts build up across steps.
 */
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import host.FlowUser;
import host.RhinoWebView;
import standin.ObrorioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bridge as Unity calls it, against the stand-in server and its flow script. One test
 * method: the SDK starts once per process, and Robolectric resets the main looper between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class UnityJobsTest {
    /**
     * Everything printed during the run goes here and is never cleared, so the counts taken from
     * it cover all earlier steps.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        ObrorioServer.start();
        stdout = System.out;
        // Auto-flush is on, so each print is in the buffer as soon as it is made and can be
        // polled.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private void expect(String message) throws Exception {
        // Polls for up to 8 s and fails with the whole printed log as the message.
        assertTrue(out.toString(), OnDispatcher.await(() -> out.toString().contains(message), 8000));
    }

    @Test
    public void unityHostJobs() throws Exception {
        // Must run first: it sets the Unity activity, registers the delegate and starts the app
        // that every later step uses.
        startAnswersIdsAndKnowsTheConfiguredEvents();
        eventsReportStatusAvailabilityAndTouchpoint();
        fireOpensTheFlowForwardsAndClosesOrIsUnavailable();
        impressionCallsTheFlowsImpressionUrl();
        carouselWrapsOverTheBrainsOffers();
        playerStateIsKeptAndTheLowBalanceEventPicksItsCurrency();
        // Leaves exactly one RewardsAreAvailable message printed, which the next step's running
        // totals start from.
        rewardsAnnouncedOverTheBusAreShownIssuedOnceEachAndAcked();
        rewardFlowsComeBeforeAfterOrInsteadPerRewardMode();
        scopesPushedOverTheBusOrFetchedAgainRecalculateEvents();
    }

    private static int count(String text, String part) {
        // Counts literal occurrences: the quoted pattern treats | as text, and limit -1 keeps
        // trailing empty pieces. Example: "a|x|b|x|" split on "|x|" gives ["a","b",""], so 3 - 1 =
        // 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private void announce(String ids, int times) throws Exception {
        ObrorioServer.send("demo-key", "rewards_available", new JSONObject("{\"completion_ids\":" + ids + "}"));
        // Waits until the total number of RewardsAreAvailable messages so far equals times.
        // Callers therefore pass a running total, not 1.
        assertTrue(out.toString() + ObrorioServer.received(), OnDispatcher.await(() -> count(out.toString(), "|method:RewardsAreAvailable|") == times, 12000));
    }

    private void shown(String... pages) throws Exception {
        for (String page : pages) {
            // Each page must appear, in the given order, before it is closed. close has to succeed
            // for the next page to be checked.
            assertTrue(page, OnDispatcher.await(() -> String.valueOf(FlowUser.page()).contains(page), 5000));
            assertTrue(FlowUser.close());
        }
    }

    private void rewardsAnnouncedOverTheBusAreShownIssuedOnceEachAndAcked() throws Exception {
        assertFalse(UnityObrorio.staticHasRewards());
        // Announces completion ids 7 and 8, which should make hasRewards true.
        announce("{\"7\":\"e\",\"8\":\"e\"}", 1);
        assertTrue(UnityObrorio.staticHasRewards());
        UnityObrorio.staticShowRewards();
        // The rewards page opens with an empty list, %5B%5D being "[]" encoded.
        shown("/flow/rewards?sid=p1&completion_ids=%5B%5D");
        // Reward 7 gives amount 25 as a number and reward 8 gives "100" as a string. Both must
        // reach Unity.
        ObrorioServer.rewards("demo-key", new JSONArray("[{\"reward_id\":\"gems\",\"completion_ids\":\"7\",\"amount\":25},"
                + "{\"reward_id\":\"coins\",\"completion_ids\":\"8\",\"amount\":\"100\"}]"));
        // Both ids are acknowledged together as [7,8] encoded.
        assertTrue(OnDispatcher.await(() -> ObrorioServer.received().contains("/ack?sid=p1&completion_ids=%5B7%2C8%5D"), 8000));
        expect("|reward:25|rewardId:gems|method:Rewards|delegate_type:rewards|");
        expect("|reward:100|rewardId:coins|method:Rewards|delegate_type:rewards|");
        // Each reward is delivered exactly once, even though expect already saw it.
        assertEquals(1, count(out.toString(), "|reward:100|rewardId:coins|method:Rewards|"));
        assertEquals(1, count(out.toString(), "rewardId:gems"));
        // Once both rewards are issued, hasRewards returns to false.
        assertTrue(OnDispatcher.await(() -> !UnityObrorio.staticHasRewards(), 8000));
    }

    private void rewardFlowsComeBeforeAfterOrInsteadPerRewardMode() throws Exception {
        // With no rewards pending, daily_bonus shows only its own flow and then reports its close.
        int bonus = UnityEvent.staticEventWithName("daily_bonus", "");
        UnityEvent.staticFire(bonus);
        shown("/flow/bonus");
        expect("|method:DidCloseEvent|delegate_type:events|event_index:" + bonus + "|");
        assertEquals(null, FlowUser.page());
        // Each row gives an event name, then the pages expected in order. For daily_bonus, rewards
        // come before bonus. For mission_end, mission comes before rewards. For chest, only
        // rewards is shown.
        String[][] modes = {{"daily_bonus", "/flow/rewards", "/flow/bonus"}, {"mission_end", "/flow/mission", "/flow/rewards"},
                {"chest", "/flow/rewards"}};
        for (int i = 0; i < modes.length; i++) {
            // Uses completion ids 9, 10 and 11. The expected total is 2 + i because one
            // announcement was already printed.
            announce("{\"" + (9 + i) + "\":\"e\"}", 2 + i);
            int id = UnityEvent.staticEventWithName(modes[i][0], "");
            UnityEvent.staticFire(id);
            shown(java.util.Arrays.copyOfRange(modes[i], 1, modes[i].length));
            expect("|method:DidCloseEvent|delegate_type:events|event_index:" + id + "|");
            assertEquals(null, FlowUser.page());
            ObrorioServer.rewards("demo-key", new JSONArray("[{\"reward_id\":\"r\",\"completion_ids\":\"" + (9 + i) + "\",\"amount\":1}]"));
            // Each ack ends with its own id followed by %5D, the encoded "]".
            String ack = (9 + i) + "%5D";
            assertTrue(OnDispatcher.await(() -> ObrorioServer.received().stream().anyMatch(r -> r.startsWith("/ack") && r.endsWith(ack)), 8000));
        }
    }

    private void scopesPushedOverTheBusOrFetchedAgainRecalculateEvents() throws Exception {
        // game_over has no flow yet, so its status starts at 0.
        int none = UnityEvent.staticEventWithName("game_over", "");
        UnityEvent.staticSetOnStatusChange(none);
        expect("|event_index:" + none + "|status:0|");
        // A user_config message pushed by the server adds an extra_life flow to game_over, and the
        // status becomes 1.
        ObrorioServer.send("demo-key", "user_config", new JSONObject("{\"events\":{\"game_over\":{\"flows\":{\"extra_life\":"
                + "{\"url\":{\"href\":\"https://example.com/extra_life\"}}}}}}"));
        expect("|event_index:" + none + "|status:1|");
        int low = State.staticEventLowBalance("gems", 500, 7);
        UnityEvent.staticSetOnStatusChange(low);
        expect("|event_index:" + low + "|status:1|");
        // After the app configuration on the server changes, the low-balance touchpoint title must
        // follow. It is polled for up to 10 s.
        ObrorioServer.updateApp("demo-key", new JSONObject("{\"events\":{\"low_balance\":{\"flows\":{\"gems_topup\":"
                + "{\"touchpoint\":{\"title\":\"Gems sale\"}}}}}}"));
        assertTrue(OnDispatcher.await(() -> "|title:Gems sale|".equals(UnityEvent.staticTouchpointInfo(low)), 10000));
    }

    private void startAnswersIdsAndKnowsTheConfiguredEvents() throws Exception {
        // The Unity activity must be set before staticInitApp.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityObrorio.staticRegisterUnityDelegate("R");
        UnityObrorio.staticInitApp("demo-key", "p1");
        // Waits up to 15 s for the configuration to list its events.
        assertTrue(OnDispatcher.await(() -> UnityObrorio.getConfigEventNames().contains("store"), 15000));
        assertEquals("demo-key", UnityObrorio.staticGetAppKey());
        assertEquals("p1", UnityObrorio.staticGetSid());
        assertTrue(UnityObrorio.getConfigEventNames().contains("level_complete"));
    }

    private void eventsReportStatusAvailabilityAndTouchpoint() throws Exception {
        int id = UnityEvent.staticEventWithName("level_complete", "|level:3|");
        // Registering an event that already exists returns its existing index, not a new one.
        assertEquals(id, UnityObrorio.registerEvent(UnityObrorio.getEvent(id).getTPEvent()));
        UnityEvent.staticSetOnStatusChange(id);
        expect("OnEventStatusChangeResponse |event_index:" + id + "|status:1|");
        UnityEvent.staticIsAvailable(id);
        expect("IsAvailableResponse |available:true|event_index:" + id + "|");
        // Touchpoint info comes back as |key:value| pairs.
        assertEquals("|title:Double your coins|button:Open|", UnityEvent.staticTouchpointInfo(id));
        int none = UnityEvent.staticEventWithName("game_over", "");
        UnityEvent.staticSetOnStatusChange(none);
        expect("OnEventStatusChangeResponse |event_index:" + none + "|status:0|");
    }

    private void fireOpensTheFlowForwardsAndClosesOrIsUnavailable() throws Exception {
        int id = UnityEvent.staticEventWithName("level_complete", "");
        UnityEvent.staticFire(id);
        expect("|method:DidOpenEvent|delegate_type:events|event_index:" + id + "|");
        // Polled because forwarding can fail until the flow page is showing.
        assertTrue(OnDispatcher.await(() -> FlowUser.forward("shop"), 5000));
        expect("|method:OpenFlow|delegate_type:events|flow_id:shop|event_index:" + id + "|");
        assertTrue(FlowUser.close());
        expect("|method:DidCloseEvent|delegate_type:events|event_index:" + id + "|");
        int none = UnityEvent.staticEventWithName("game_over", "");
        // Firing an event that has no flow reports EventIsUnavailable and opens nothing.
        UnityEvent.staticFire(none);
        expect("|method:EventIsUnavailable|delegate_type:events|event_index:" + none + "|");
    }

    private void impressionCallsTheFlowsImpressionUrl() throws Exception {
        int id = UnityEvent.staticEventWithName("level_complete", "");
        UnityEvent.staticSetOnStatusChange(id);
        expect("|event_index:" + id + "|status:1|");
        UnityEvent.staticFireImpression(id);
        // The impression request is made under the flow id double_coins and carries the app key
        // and sid.
        assertTrue(OnDispatcher.await(() -> ObrorioServer.received().contains(
                "/impression/double_coins?app_id=demo-key&sid=p1"), 5000));
    }

    private void carouselWrapsOverTheBrainsOffers() throws Exception {
        int id = UnityEvent.staticEventWithName("store", "");
        UnityEvent.staticSetOnStatusChange(id);
        expect("|event_index:" + id + "|status:1|");
        // Carousel trace: two offers, index 0 to start. next goes to 1, next from 1 wraps to 0,
        // and previous from 0 wraps to 1.
        assertEquals(2, UnityEvent.staticGetOfferCount(id));
        assertEquals("|title:Small pack|price:0.99|", UnityEvent.staticTouchpointInfo(id));
        assertEquals(1, UnityEvent.staticNextOffer(id));
        assertEquals("|title:Big pack|price:4.99|", UnityEvent.staticTouchpointInfo(id));
        assertEquals(0, UnityEvent.staticNextOffer(id));
        assertEquals(1, UnityEvent.staticPreviousOffer(id));
        assertEquals(1, UnityEvent.staticGetOfferIndex(id));
    }

    private void playerStateIsKeptAndTheLowBalanceEventPicksItsCurrency() throws Exception {
        // An out-of-range gender of 7 reads back as 0.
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
        // The low-balance event for gems shows the gems top-up touchpoint, even though only a gold
        // balance was set.
        int id = State.staticEventLowBalance("gems", 500, 7);
        UnityEvent.staticSetOnStatusChange(id);
        expect("|event_index:" + id + "|status:1|");
        assertEquals("|title:Gems top-up|", UnityEvent.staticTouchpointInfo(id));
    }
}
