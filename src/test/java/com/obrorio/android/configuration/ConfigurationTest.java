/*
 * Robolectric tests of Configuration, which is built on the dispatcher thread over external file
 * storage that is wiped before each test. The tests cover how scopes are seeded at first start,
 * restored after a restart, merged in order, changed by partial updates and changed by messages
 * from the bus. create() builds a new instance over the same storage, so a second call acts like
 * an app restart. Every later read and write of the configuration goes through OnDispatcher, and
 * merged() renders the current merged view as a JSONObject for the assertions.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.OnDispatcher;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.flow.FlowFactory;
import com.obrorio.android.offers.OffersApi;
import com.obrorio.android.messagebus.ComBusController;
import com.obrorio.android.storage.ExternalFileStorage;
import com.obrorio.android.storage.UrlBuilder;

import org.json.JSONObject;

import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * Shared with Configuration and its AssetsManager, so a test can save scopes or check for
     * stored files directly.
     */
    private ExternalFileStorage storage;
    /**
     * Handed to Configuration; the bus test dispatches messages on it as if they came from the
     * message bus.
     */
    private ComBusController.MessageDispatcher messages;
    private Configuration configuration;

    @Before
    public void setUp() {
        storage = new ExternalFileStorage(RuntimeEnvironment.getApplication());
        // Wiping here keeps scopes saved by an earlier test from being restored into the next one.
        storage.clean();
        messages = new ComBusController.MessageDispatcher();
    }

    /**
     * Keeps the new instance in the field so that merged() and reset() act on the latest one.
     */
    private Configuration create() throws Exception {
        return configuration = OnDispatcher.call(() ->
                new Configuration(messages, new AssetsManager(new UrlBuilder(), storage), storage));
    }

    private JSONObject merged() throws Exception {
        // A new JSONObject is built on every call, so each assertion sees the state at that
        // moment.
        return OnDispatcher.call(() -> configuration.getMergedConfig().toJson(null));
    }

    /**
     * Replaces the whole content of one scope; the JSON parse's checked exception is wrapped
     * because the Runnable cannot throw it.
     */
    private void reset(Configuration.Scope scope, String json) throws Exception {
        OnDispatcher.run(() -> {
            try {
                configuration.resetScope(scope, new JSONObject(json));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void firstStartSeedsTheDefaultConfigAssetAndARestartRestoresSavedScopes() throws Exception {
        // Set before the first create() so that the first start seeds the default_config asset
        // with this URL.
        System.setProperty(InitDefaultTask.URL_PROPERTY, "http://127.0.0.1:9/default");
        create();
        assertEquals("http://127.0.0.1:9/default", JsonMerger.getPath(merged(),
                new String[] {"assets", "default_config", "url", "href"}));
        // Saving a scope and rebuilding acts as a restart: the saved scope comes back, and the
        // test expects no assets section to be seeded this time.
        storage.put(Configuration.Scope.APP_CONFIG, new JSONObject("{\"a\":1}"));
        create();
        assertEquals(1, merged().getInt("a"));
        assertFalse(merged().has("assets"));
    }

    @Test
    public void scopesMergeInOrderAndPartialChangesLandInTheSdkScope() throws Exception {
        create();
        reset(Configuration.Scope.DEFAULT_CONFIG, "{\"x\":{\"v\":\"default\",\"d\":1}}");
        reset(Configuration.Scope.APP_CONFIG, "{\"x\":{\"v\":\"app\"},\"ttl\":60}");
        reset(Configuration.Scope.USER_CONFIG, "{\"y\":\"user\"}");
        // A partial change through the merged view lands in the SDK scope, which overrides the app
        // scope but not the user scope.
        OnDispatcher.run(() -> configuration.getMergedConfig().update(Json.of("{\"x\":{\"v\":\"sdk\"},\"y\":\"sdk\"}")));
        // Worked merge: x.v is "sdk" over "app" and "default", d=1 survives from default, y stays
        // "user" over "sdk", and the app scope's ttl 60 also appears as ttl_app_config.
        assertTrue(JsonMerger.same(Json.of("{\"x\":{\"v\":\"sdk\",\"d\":1},\"y\":\"user\",\"ttl\":60,\"ttl_app_config\":60}"), merged()));
    }

    @Test
    public void sdkOverridesAreDroppedWhenTheServerChangesThatObjectUnlessAnotherScopeHoldsIt() throws Exception {
        create();
        reset(Configuration.Scope.APP_CONFIG, "{\"events\":{\"e\":{\"flows\":{\"f\":{\"ttl\":5},\"g\":{\"ttl\":5}}}}}");
        reset(Configuration.Scope.DEFAULT_CONFIG, "{\"events\":{\"e\":{\"flows\":{\"g\":{\"ttl\":1}}}}}");
        OnDispatcher.run(() -> configuration.getMergedConfig().update(Json.of(
                "{\"events\":{\"e\":{\"flows\":{\"f\":{\"seen\":1},\"g\":{\"seen\":1}}}}}")));
        // The server replaces flows with an empty object. f's SDK "seen" is dropped because no
        // other scope holds f, while g keeps "seen" because the default scope still has g.
        reset(Configuration.Scope.APP_CONFIG, "{\"events\":{\"e\":{\"flows\":{}}}}");
        JSONObject flows = merged().getJSONObject("events").getJSONObject("e").getJSONObject("flows");
        assertFalse(flows.has("f"));
        assertEquals(1, flows.getJSONObject("g").getInt("seen"));
    }

    @Test
    public void busMessagesStoreAScopeOrDropItsAssetForRefetch() throws Exception {
        create();
        OnDispatcher.run(() -> messages.dispatch(Json.of(
                "{\"header\":{\"type\":\"user_config\"},\"body\":{\"u\":7}}")));
        // The message is handled asynchronously, so the test polls for up to 2000 ms until the
        // user_config body shows up in the merged view.
        assertTrue(OnDispatcher.await(() -> merged().optInt("u") == 7, 2000));
        assertTrue(storage.exists("user_config"));
        OnDispatcher.run(() -> messages.dispatch(Json.of(
                "{\"header\":{\"type\":\"update_user_config\"},\"body\":{}}")));
        // An update_user_config message deletes the stored user_config file so that it can be
        // fetched again.
        assertTrue(OnDispatcher.await(() -> !storage.exists("user_config"), 2000));
    }

    @Test
    public void offersReadBeforeTheEventsReachTheirFlowsWhenTheEventsArrive() throws Exception {
        create();
        // A second AssetsManager over the same storage, used to save the offers asset before any
        // events exist.
        AssetsManager assets = OnDispatcher.call(() -> new AssetsManager(new UrlBuilder(), storage));
        OnDispatcher.run(() -> assets.saveAsset("offers_api", "{\"offers\":{\"f\":{\"s1\":{\"price\":1}}}}".getBytes()));
        OnDispatcher.run(() -> {
            OffersApi offers = new OffersApi(configuration, assets);
            HashMap<String, EventConfig> events = new HashMap<>();
            // Event e lists flows f and g; only f has offers in the saved asset.
            events.put("e", new EventConfig(new JsonMerger(Json.of("{\"flows\":{\"f\":{},\"g\":{}}}")), new FlowFactory(null, null)));
            offers.updateEvents(events);
        });
        // The offer s1 saved earlier is found under f's subflows once the events arrive.
        assertEquals(1, JsonMerger.getPath(merged(), new String[] {"events", "e", "flows", "f", "subflows", "s1", "price"}));
        // g had no offers and is expected not to appear in the merged config.
        assertFalse(merged().getJSONObject("events").getJSONObject("e").getJSONObject("flows").has("g"));
    }
}
