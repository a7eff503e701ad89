/*
 * Robolectric test of how RewardsManager tracks completion ids and pays rewards. Ids are announced
 * in "rewards_available" messages on hub. Reward data arrives through the ConfigUpdateListener
 * that the manager registers at construction, which the test catches in config. Each issued reward
 * reaches Heard and is acked to a loopback /ack server, and the reply body, held in ackBody,
 * decides whether rewards are turned back on. ids() prints the announced, issued and ignored ids
 * and the default flow's is_available, so each step can be checked against one string.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.Obrorio;
import com.obrorio.android.OnDispatcher;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.flow.FlowFactory;
import com.obrorio.android.messagebus.ComBusController;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.webview.FlowEngine;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Completion ids announced, issued and ignored; the "f" flag; reward data; the ack reply. */
@RunWith(RobolectricTestRunner.class)
public class RewardsRulesTest {
    /**
     * One "rewardId amount" entry per onReward; written off the test thread, so it uses a
     * copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    /**
     * The query string of each ack request, in arrival order.
     */
    private final List<String> acks = new CopyOnWriteArrayList<String>();
    /**
     * Read by the server thread on each ack, so the test's change to "0" is seen there.
     */
    private volatile String ackBody = "1";
    private final ComBusController.MessageDispatcher hub = new ComBusController.MessageDispatcher();
    /**
     * Set when the constructor calls the registration lambda with the manager's listener.
     */
    private ConfigUpdateListener config;
    private RewardsManager manager;

    /**
     * Only onReward records anything; the other callbacks are not checked.
     */
    private class Heard implements RewardsManager.Listener, Obrorio.RewardsListener {
        public void onStatusChanged(String eventName, int newStatus) {
        }

        public void onUpdate() {
        }

        public void onReward(String rewardId, int amount) {
            heard.add(rewardId + " " + amount);
        }

        public void onRewardAvailable() {
        }
    }

    private void announce(String ids) throws Exception {
        // Each entry maps a completion id to a code such as "e" or "f".
        hub.dispatch(new JSONObject("{\"header\":{\"type\":\"rewards_available\"},\"body\":{\"completion_ids\":" + ids + "}}"));
        // The empty task makes a round trip through the dispatcher before ids() reads the state.
        OnDispatcher.run(() -> { });
    }

    private void rewardData(String rewards) throws Exception {
        JSONObject data = new JSONObject().put("reward_data", new JSONObject("{\"rewards\":" + rewards + "}"));
        // Puts reward_data on a copy of the manager's current config, so the default flow stays,
        // and delivers it as a config update.
        OnDispatcher.run(() -> config.onConfigUpdate(manager.state.json.copy(data), new FlowFactory(null, null)));
    }

    private String ids() throws Exception {
        // Printed as "[announced] [issued] [ignored] is_available".
        return OnDispatcher.call(() -> manager.state.getAnnouncedIds() + " " + manager.state.getIssuedIds() + " "
                + manager.state.getIgnoredIds() + " " + manager.state.getFlow("__default_flow__").json.getBoolean("is_available", null));
    }

    @Test
    public void completionIdsMoveFromAnnouncedToIssuedOrIgnoredAndTheAckReEnablesRewards() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ack", exchange -> {
            acks.add(exchange.getRequestURI().getQuery());
            byte[] body = ackBody.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The default flow's URL is the /ack endpoint of the loopback server, with url_infos
        // "Completions".
        JSONObject rewards = new JSONObject("{\"flows\":{\"__default_flow__\":{\"url\":{\"href\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/ack\",\"url_infos\":\"Completions\"}}}}");
        manager = OnDispatcher.call(() -> {
            RewardsManager made = new RewardsManager(hub, listener -> config = listener, new UrlBuilder(),
                    new FlowEngine(RuntimeEnvironment.getApplication(), null), null, null, null);
            made.setListener(new Heard());
            made.setDownloadConfig(new com.obrorio.android.download.Config(new JsonMerger(null)));
            config.onConfigUpdate(new JsonMerger(rewards), new FlowFactory(null, null));
            return made;
        });
        // At start no ids are known and the default flow is not available.
        assertEquals("[] [] [] false", ids());

        announce("{\"1\":\"e\",\"2\":\"e\"}");
        // Announcing ids 1 and 2 makes the default flow available.
        assertEquals("[1, 2] [] [] true", ids());

        // the reward flow was shown: off until acked. Reward data: 1 is issued (once), 2 was announced
        // but not rewarded, so it is ignored; the ack reports the issued ids and its "1" turns rewards on
        OnDispatcher.run(() -> manager.disableUntilAcked());
        rewardData("[{\"reward_id\":\"r1\",\"completion_ids\":\"1\",\"amount\":\"5\"}]");
        // Waits until r1 is paid and the ack download has finished and been cleared.
        assertTrue(OnDispatcher.await(() -> heard.contains("r1 5") && OnDispatcher.call(() -> manager.ackDownloader == null), 5000));
        assertEquals("completion_ids=[1]", acks.get(0));
        assertEquals("[1, 2] [1] [2] false", ids());
        assertTrue(manager.rewardsEnabled);

        // an issued id is announced again only when forced ("f"); an unknown code counts as "e"
        announce("{\"1\":\"e\",\"2\":\"x\"}");
        assertEquals("[1, 2] [1] [2] false", ids());
        announce("{\"1\":\"f\"}");
        assertEquals("[1, 2] [] [2] true", ids());

        // a reward with an id already issued or ignored is held back whole, its ids marked ignored
        OnDispatcher.run(() -> manager.disableUntilAcked());
        ackBody = "0";
        rewardData("[{\"reward_id\":\"r2\",\"completion_ids\":\"1,2\",\"amount\":7}]");
        assertTrue(OnDispatcher.await(() -> acks.size() == 2 && OnDispatcher.call(() -> manager.ackDownloader == null), 5000));
        // Both ids are now issued; 1 joins 2 among the ignored, in that order.
        assertEquals("[1, 2] [1, 2] [2, 1] false", ids());
        // r2 contained an id that was already issued, so it was held back.
        assertFalse(heard.toString(), heard.contains("r2 7"));
        // The ack reply "0" left rewards off.
        assertFalse(manager.rewardsEnabled);

        // an ack reply other than "1" left rewards off; "__NO_REWARDS__" turns them on without an ack
        rewardData("[{\"reward_id\":\"__NO_REWARDS__\"}]");
        announce("{\"3\":\"e\"}");
        // Id 3 is announced and the flow is available again, with no further ack sent.
        assertEquals("[1, 2, 3] [1, 2] [2, 1] true", ids());
        assertTrue(manager.rewardsEnabled);
        assertEquals(2, acks.size());
        // r1 was paid once in all, despite the forced announcement.
        assertEquals(1, heard.stream().filter("r1 5"::equals).count());

        // reward data while the config names no default flow sends no ack; a later config with one acks
        JsonMerger noFlow = new JsonMerger(new JSONObject("{\"reward_data\":{\"rewards\":[{\"reward_id\":\"r3\",\"completion_ids\":\"3\"}]}}"));
        // rewards.put changes the shared rewards object, so withFlow keeps its default flow and
        // adds reward r4 for id 4.
        JsonMerger withFlow = new JsonMerger(rewards.put("reward_data", new JSONObject("{\"rewards\":[{\"reward_id\":\"r4\",\"completion_ids\":\"4\"}]}")));
        OnDispatcher.run(() -> config.onConfigUpdate(noFlow, new FlowFactory(null, null)));
        // Posted after noFlow was applied, so the update with a flow comes second.
        Dispatcher.getInstance().post(() -> config.onConfigUpdate(withFlow, new FlowFactory(null, null)));
        assertTrue(acks.toString(), OnDispatcher.await(() -> acks.size() == 3, 5000));
        // The third ack reports only id 4, and nothing for r3.
        assertEquals("completion_ids=[4]", acks.get(2));
        server.stop(0);
    }
}
