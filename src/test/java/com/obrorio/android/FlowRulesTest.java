/*
 * Robolectric tests of FlowEngine running a JavaScript brain script inside a Rhino-backed WebView
 * shadow. The script is saved as the event_handler_js asset, and the tests wait for onFlowReset
 * before going on. Each get_current_flow_android call answers through Android.onResult, tagged
 * with its request id. Engine calls go through OnDispatcher, so they run on the SDK dispatcher
 * thread while the test thread keeps the main looper turning. One test maps answers to statuses
 * and checks that a flow with a ttl is recalculated after it expires. The other checks that a late
 * reply does not stand in for the next request's own answer.
 */
package com.obrorio.android;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.flow.FlowAvailability;
import com.obrorio.android.flow.FlowFactory;
import com.obrorio.android.storage.ExternalFileStorage;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.webview.Config;
import com.obrorio.android.webview.FlowEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.RhinoWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RhinoWebView.class)
public class FlowRulesTest {
    /** Answers: a top-level error, an error output, then a flow with a 1 s ttl that changes each call. */
    private static final String SCRIPT = "var calls = 0;\n"
            + "function get_current_flow_android(id) { calls++;\n"
            + "  var r = calls == 1 ? {error: 'down'} : calls == 2 ? {output: {error: 'none'}}\n"
            + "    : {output: {ttl: 1, touchpoint: {n: '' + calls}}, config: {seen: calls}, dirty_events: []};\n"
            + "  Android.onResult(id, JSON.stringify(r)); }\n"
            + "function on_state_change_android(id) { Android.onResult(id, '{}'); }\n";

    @Test
    public void brainAnswersSetTheStatusAndAFlowIsRecalculatedWhenItsTtlRunsOut() throws Exception {
        // Callbacks arrive from other threads, so both lists are synchronized; events keeps their
        // order, and at holds the time of each status change.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<Long> at = Collections.synchronizedList(new ArrayList<Long>());
        final ExternalFileStorage storage = new ExternalFileStorage(RuntimeEnvironment.getApplication());
        final FlowEngine engine = OnDispatcher.call(() -> {
            AssetsManager assets = new AssetsManager(new UrlBuilder(), storage);
            FlowEngine e = new FlowEngine(RuntimeEnvironment.getApplication(), assets);
            e.setListener(new FlowEngine.Listener() {
                public void onFlowUpdate(JSONObject config, List dirty) {
                    events.add("config " + config);
                }

                public void onFlowReset() {
                    events.add("brain ready");
                }
            });
            // The script is saved only after the listener is set, so the awaited "brain ready"
            // cannot be missed.
            assets.saveAsset("event_handler_js", SCRIPT.getBytes());
            return e;
        });
        assertTrue(OnDispatcher.await(() -> events.contains("brain ready"), 5000));
        final ObrorioEvent event = new ObrorioEvent("e", null, null);
        // auto_update_status_delay of 100 ms is merged into the event's config.
        final JSONObject delay = json("{\"auto_update_status_delay\":100}");
        OnDispatcher.run(() -> {
            engine.setConfig(new Config("{}"), Obrorio.state.snapshot());
            UrlBuilder urls = new UrlBuilder();
            event.flowEvent.init(new JSONObject(), engine, urls, new FlowAvailability(() -> null),
                    new EventConfig(new JsonMerger(delay),
                            new FlowFactory(urls, () -> null)), null);
        });
        // Each status change records its name, plus touchpoint info when present, and a timestamp.
        event.setOnStatusChange((e, status) -> {
            events.add(status + (e.getTouchpointInfo() == null ? "" : " " + e.getTouchpointInfo()));
            at.add(System.currentTimeMillis());
        });
        // The first two answers, a top-level error and an output error, each give NO_OFFERS. After
        // each one the flow is invalidated so the engine asks the script again.
        for (int i = 1; i <= 2; i++) {
            final int seen = i;
            assertTrue(OnDispatcher.await(() -> at.size() == seen, 5000));
            OnDispatcher.run(() -> event.flowEvent.invalidate("test"));
        }
        // The third call returns a flow with ttl 1 (seen 3, n=3). No further invalidate follows,
        // so the fourth status (n=4) comes only from that ttl running out.
        assertTrue(OnDispatcher.await(() -> at.size() == 4, 5000));
        assertEquals("[brain ready, NO_OFFERS, NO_OFFERS, config {\"seen\":3}, HAS_OFFERS {n=3}, config {\"seen\":4}, "
                + "HAS_OFFERS {n=4}]", events.toString());
        // The gap between the third and fourth status changes shows the 1 s ttl had mostly
        // elapsed, allowing up to 200 ms of scheduling slack.
        assertTrue(at.get(3) - at.get(2) >= 800);
    }

    @Test
    public void aLateReplyToATimedOutRequestLeavesTheNextRequestWaitingForItsOwn() throws Exception {
        // the first request gets no answer in time; the second gets that late answer, then its own 300 ms on
        final String script = "var first;\n"
                + "function get_current_flow_android(id) { if (!first) { first = id; return; }\n"
                + "  Android.onResult(first, '{\"output\":{\"n\":1}}'); java.lang.Thread.sleep(300);\n"
                + "  Android.onResult(id, '{\"output\":{\"n\":2}}'); }\n"
                + "function on_state_change_android(id) { Android.onResult(id, '{}'); }\n";
        final List<String> ready = Collections.synchronizedList(new ArrayList<String>());
        final FlowEngine engine = OnDispatcher.call(() -> {
            AssetsManager assets = new AssetsManager(new UrlBuilder(), new ExternalFileStorage(RuntimeEnvironment.getApplication()));
            FlowEngine e = new FlowEngine(RuntimeEnvironment.getApplication(), assets);
            e.setListener(new FlowEngine.Listener() {
                public void onFlowUpdate(JSONObject config, List dirty) {
                }

                public void onFlowReset() {
                    ready.add("brain ready");
                }
            });
            assets.saveAsset("event_handler_js", script.getBytes());
            return e;
        });
        // Engine calls wait until the script has loaded.
        assertTrue(OnDispatcher.await(() -> !ready.isEmpty(), 5000));
        OnDispatcher.run(() -> engine.setConfig(new Config("{}"), Obrorio.state.snapshot()));
        // The script remembers the first id and never answers it, so this call comes back null
        // once the engine stops waiting.
        assertEquals(null, OnDispatcher.call(() -> engine.calculateCurrentFlow("e", "{}")));
        // This call first receives the late answer for the first id, then 300 ms later its own
        // {"n":2}. Getting n 2 shows the engine returned the reply matching this request's id.
        assertEquals("{\"n\":2}", String.valueOf(OnDispatcher.call(() -> engine.calculateCurrentFlow("e", "{}"))));
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }
}
