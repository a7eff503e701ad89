/*
 * Runs a JavaScript event handler script in a hidden WebView and asks it, from the dispatcher
 * thread, for the current flow of an event or of the state. Each request stores its JSON input
 * under a random callback id, posts a task to the main looper, then blocks on the engine monitor
 * until the JsBridge onResult stores a reply or the time runs out. The reply is parsed: a new
 * config or dirty events go to the Listener and the "output" object is returned. An updated script
 * asset builds a new WebView, which becomes the active one only when its page calls onReady. The
 * engine's own lock guards the state shared by the dispatcher, the main thread and the bridge
 * thread.
 */
package com.obrorio.android.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.JsonUtil;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.session.FlowConfig;
import com.obrorio.android.util.DeviceInfo;
import com.obrorio.android.util.Dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlowEngine implements AssetsManager.AssetListener {
    private static Dispatcher getDispatcher() {
        return Dispatcher.getInstance();
    }

    private static final String configKey = "config";
    private static final String dirtyEventsKey = "dirty_events";
    private static final String outputKey = "output";

    static final String getCurrentFlowFunction = "get_current_flow_android";
    static final String stateChangeFunction = "on_state_change_android";

    /**
     * Each request waits at most this long, and each stored response schedules a
     * CallbackExpiryTask at twice this, 4000 ms.
     */
    private static final int callbackTimeoutMs = 2000; // 2 sec

    private static final String eventHandlerAssetName = "event_handler_js";

    /**
     * Config, event name, info JSON and device fields go between these pieces, so config and info
     * must already be valid JSON text.
     */
    private static final String[] flowTemplates = new String [] {
        "[{\"config\":  ",
        ",\"event\": {       \"name\" : ",
        ",        \"info\" :{               \"info\":  ",
        "           }       }",
        "}]"
    };

    private static final String[] stateTemplates = new String [] {
        "[{\"config\":  ",
        "}]"
    };

    /**
     * Builds a one-element array holding config and event, with the device info fields spliced in
     * at the top level.
     */
    private static String buildEventJson(String configJson, String eventName, String eventInfoJson, String deviceInfoJson) {
        // For config {"a":1}, event open, info {} and device {"osName":"Android"} the result is
        // [{"config":  {"a":1},"event": {       "name" : "open",        "info" :{
        // "info":  {}           }       },"osName":"Android"}].
        StringBuilder sb = new StringBuilder();

        sb.append(flowTemplates[0]);
        sb.append(configJson);
        sb.append(flowTemplates[1]);
        sb.append("\"");
        sb.append(JsonUtil.escape(eventName));
        sb.append("\"");
        sb.append(flowTemplates[2]);
        sb.append(eventInfoJson);
        sb.append(flowTemplates[3]);
        // Only device JSON longer than five characters is spliced, so the initial empty string and
        // an empty object "{}" add nothing; substring drops its outer braces so its fields sit
        // beside config and event.
        if (deviceInfoJson.length() > 5) {
            sb.append(',');
            sb.append(deviceInfoJson.substring(1, deviceInfoJson.length() - 1));
        }
        sb.append(flowTemplates[4]);

        return sb.toString();
    }

    /**
     * Config {"a":1} with device {"osName":"Android"} gives [{"config":
     * {"a":1},"osName":"Android"}].
     */
    private static String buildStateJson(String configJson, String deviceInfoJson) {
        StringBuilder sb = new StringBuilder();

        sb.append(stateTemplates[0]);

        sb.append(configJson);
        if (deviceInfoJson.length() > 5) {
            sb.append(',');

            sb.append(deviceInfoJson.substring(1, deviceInfoJson.length() - 1));
        }
        sb.append(stateTemplates[1]);

        return sb.toString();
    }

    /**
     * Stays empty until setDeviceInfo runs, and the builders then skip it.
     */
    private String deviceInfoJson = ""; // device info as json, merged into each request
    private DeviceInfo deviceInfo;
    private Config config;
    private FlowConfig flowConfig;
    /**
     * Written by AssetUpdateTask on the dispatcher and read by createWebView on the main thread;
     * while it is null no WebView is built.
     */
    byte[] scriptBytes;
    private Context context;

    public FlowEngine(Context context, AssetsManager assetsManager) {
        getDispatcher().checkThread();

        logger.debug("create");

        this.context = context;

        this.assetsManager = assetsManager;
        // Without a manager no script is ever loaded, so no WebView is built.
        if (assetsManager == null) {
            logger.error("No assetsManager were provided, should have never happen");
            return;
        }

        assetsManager.subscribe(eventHandlerAssetName, this);

        // Loads an asset already present; onAssetUpdated only posts the work, so the load runs
        // later on the dispatcher.
        if (assetsManager.hasAsset(eventHandlerAssetName)) {
            onAssetUpdated(eventHandlerAssetName);
        }
    }

    public interface Listener {
        void onFlowUpdate(JSONObject configJson, List dirtyEvents);
        void onFlowReset();
    }
    /**
     * Synchronized so that dispatchToListener and resetFlow, which read the listener under the
     * same lock, see the change.
     */
    public final synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setConfig(Config config, FlowConfig flowConfig) {
        getDispatcher().checkThread();

        // The config is copied on every call, but the state request runs only when flowConfig
        // differs; the first call always runs it, as flowConfig starts null. That request can
        // block for up to callbackTimeoutMs.
        this.config = config.copy();
        if (this.flowConfig == null || !this.flowConfig.equals(flowConfig)) {
            this.flowConfig = flowConfig.copy();
            fireStateChange(); // load the current state of the flow
        }
    }

    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        getDispatcher().checkThread();

        // Only these three fields are sent; if a put throws, the fields added so far are still
        // stored.
        JSONObject json = new JSONObject();
        try {
            json.put("osName", deviceInfo.getPlatform());
            json.put("sdkVersion", deviceInfo.getSdkVersion());
            json.put("osVersion", deviceInfo.getOsVersion());
        } catch (JSONException ex) {
            logger.logException(ex);
        }

        deviceInfoJson = json.toString();
    }

    Logger logger = Logger.root().child(this);
    private Listener listener;

    AssetsManager assetsManager;


    // contains events or states
    volatile HashMap pendingInputs = new HashMap();


    // key - callbackId
    // value - script responses

    Map responses = new HashMap();

    /**
     * All WebView work is posted through this main looper handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Exposed to the page as "Android"; the script calls these methods on the WebView bridge
     * thread, so each one that touches shared state takes the engine lock.
     */
    final class JsBridge {
        @JavascriptInterface
        public final String getInputParams(String callbackId) {
            synchronized (FlowEngine.this) {
                // Returns null once the request has finished or timed out, because its finally
                // block removes the input.
                return (String)pendingInputs.get(callbackId);
            }
        }

        @JavascriptInterface
        public final void onReady() {
            synchronized (FlowEngine.this) {
                FlowEngine.this.logger.debug("ready at 1 (of 2)");
                // The bridge runs off the main thread; the old WebView is torn down on the main
                // thread, as WebView methods must be.
                final WebView old = FlowEngine.this.activeWebView;
                // No old view exists on the first load. The old view is kept in a final local, so
                // the assignment below does not change which view the posted task destroys.
                if (old != null) {
                    FlowEngine.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            old.removeJavascriptInterface("Android");
                            old.destroy();
                        }
                    });
                    FlowEngine.this.activeWebView = null;
                }

                // From here the requests reach the newly loaded page.
                FlowEngine.this.activeWebView = FlowEngine.this.loadingWebView;

                getDispatcher().post(new OnReadyDispatcherTask(this));

                FlowEngine.this.mainHandler.post(new OnReadyMainTask(this));
            }
        }

        @JavascriptInterface
        public final void onResult(String callbackId, String result) {
            FlowEngine.this.logger.logValue("onResult callbackId", callbackId);
            FlowEngine.this.logger.logValue("result", result);
            // storeResponse takes the engine lock itself and wakes the waiting request.
            FlowEngine.this.storeResponse(callbackId, result);
        }

        // do not allow create JsBridge, it is embedded class
        private JsBridge() {}

        /**
         * Lets the posted ready tasks reach the engine through the bridge they are given.
         */
        final FlowEngine engine() {
            return FlowEngine.this;
        }
    }

    /**
     * activeWebView serves requests; loadingWebView holds the page still loading the newest script
     * until its onReady swaps it in.
     */
    WebView activeWebView;
    private WebView loadingWebView;

    /**
     * Called by AssetUpdateTask while it holds the engine lock; when the dispatcher is not the
     * main looper the build is posted and runs later.
     */
    void initWebViewSafely() {
        getDispatcher().checkThread();

        // the WebView must be created on the main thread
        if (Looper.getMainLooper() == Looper.myLooper()) {
            createWebView();
        } else {
            mainHandler.post(new WebViewInitTask(this));
        }
    }

    /**
     * Waits up to callbackTimeoutMs in all. The timeoutMs parameter is not used. A notifyAll for
     * another reply (a late one for an earlier request) only resumes the wait.
     */
    private synchronized String waitForResponse(String callbackId, int timeoutMs) {
        // wait releases the lock, so the bridge can store the reply. A reply for this id after 300
        // ms ends the loop; a reply for another id at 500 ms wakes it, the condition finds no key,
        // and it waits the remaining 1500 ms.
        long end = System.currentTimeMillis() + callbackTimeoutMs;
        for (long left; !responses.containsKey(callbackId) && (left = end - System.currentTimeMillis()) > 0; ) {
            try {
                wait(left);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early, and the result is whatever is stored by then,
                // often null.
                logger.error(ex.toString());
                break;
            }
        }

        String res = (String)responses.get(callbackId);

        logger.logValue("response size",
                ((res != null) ? res.length() : 0)
                + " for callback " + callbackId);

        // Removed here so a collected reply never waits for its expiry task.
        responses.remove(callbackId);

        return res;
    }

    // must be run on main thread for webview
    @SuppressLint("SetJavaScriptEnabled")
    final synchronized void createWebView() {
        logger.debug("init webview");

        // The page defines ready(), then runs the script, then calls Android.onReady(), so onReady
        // fires only after the script's top-level code ran without throwing in this block.
        String pageHead = "<html><head><script>function ready() {"
        + "   console.log(\"ready at 2 (of 2)\");" +
        "};\n";
        String pageTail = "; Android.onReady();</script></head></html>";

        loadingWebView = new WebView(context);
        WebSettings settings = loadingWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        loadingWebView.setWebChromeClient(new LoggingChromeClient(this));
        loadingWebView.addJavascriptInterface(new JsBridge(), "Android");

        String content = pageHead + new String(scriptBytes) + pageTail;

        loadingWebView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    }

    private void destroyWebView() {
        if (this.activeWebView != null) {
            activeWebView.removeJavascriptInterface("Android");
            activeWebView.destroy();
            activeWebView = null;
        }
    }

    @Override
    public final void onAssetUpdated(final String name) {
        // The reload always runs on the dispatcher, whether the caller is the constructor or the
        // AssetsManager.
        getDispatcher().post(new AssetUpdateTask(this));
    }


    final synchronized void storeResponse(String callbackId, String response) {
        // A second reply with the same id overwrites the first; the expiry task handles replies no
        // request collects, such as ones that arrive after the timeout.
        responses.put(callbackId, response);
        mainHandler.postDelayed(new CallbackExpiryTask(this, callbackId), 2 * callbackTimeoutMs);

        // notifyAll wakes every waiter, and each re-checks only its own id.
        notifyAll();
    }

    private synchronized void dispatchToListener(JSONObject json, List dirtyEvents) {
        getDispatcher().checkThread();

        if (listener != null) {
            listener.onFlowUpdate(json, dirtyEvents);
        }
    }


    /**
     * Package-visible and returns the parsed output; setConfig ignores the result.
     */
    JSONObject fireStateChange() {
        getDispatcher().checkThread();

        logger.debug("onStateChange");

        // Both checks return before anything is stored or posted, so no request runs without a
        // merged config.
        if (config == null) {
            logger.debug("config not provided");
            return null;
        }

        if (config.getMergedConfig() == null) {
            logger.debug("merged config not provided");
            return null;
        }

        String inputStr = buildStateJson(config.getMergedConfig(), deviceInfoJson);

        final String callbackId = UUID.randomUUID().toString();
        logger.logValue("callbackId", callbackId);
        logger.logValue("inputStr", inputStr);

        try {
            // set params; the script thread reads them under the same lock
            synchronized (this) {
                // Stored under the lock getInputParams takes before the task is posted, so the
                // script always finds its input.
                pendingInputs.put(callbackId, inputStr);
            }

            // schedule main loop
            mainHandler.post(new StateChangeTask(this, callbackId));

            // wait for reply
            return parseResponse(waitForResponse(callbackId, callbackTimeoutMs));
        } finally {
            // Runs on every exit, timeout included, so a late getInputParams gets null and a late
            // reply is left for its expiry task.
            synchronized (this) {
                pendingInputs.remove(callbackId);
                responses.remove(callbackId);
            }
        }
    }

    // callbackId is new and random for each request, so a response cannot be matched to the wrong request

    public final JSONObject calculateCurrentFlow(String eventName, String eventInfoJson) {
        getDispatcher().checkThread();

        logger.debug("calculateCurrentFlow " + eventName + " " + eventInfoJson);

        if (config == null) {
            logger.debug("config not provided");
            return null;
        }

        if (config.getMergedConfig() == null) {
            logger.debug("merged config not provided");
            return null;
        }

        // Device info is merged at the top level next to config and event.
        String inputStr = buildEventJson(config.getMergedConfig(), eventName, eventInfoJson, deviceInfoJson);

        final String callbackId = UUID.randomUUID().toString();
        logger.logValue("callbackId", callbackId);
        logger.logValue("inputStr", inputStr);

        try {
            // set params; the script thread reads them under the same lock
            synchronized (this) {
                pendingInputs.put(callbackId, inputStr);
            }

            // schedule main loop
            mainHandler.post(new FlowRequestTask(this, callbackId));

            // wait for reply
            return parseResponse(waitForResponse(callbackId, callbackTimeoutMs));
        } finally {
            synchronized (this) {
                pendingInputs.remove(callbackId);
                responses.remove(callbackId);
            }
        }
    }


    protected final synchronized void resetFlow() {
        getDispatcher().checkThread();

        if (listener != null) {
            listener.onFlowReset();
        }
    }

    /**
     * For {"output":{"x":1},"dirty_events":["a"]} the listener gets (null, ["a"]) and {"x":1} is
     * returned; for {"error":"bad"} the error is logged, no listener runs and null is returned;
     * {"output":5} returns null, as optJSONObject wants an object.
     */
    private JSONObject parseResponse(String output) {
        if (output == null) {
            return null;
        }

        /**
         * The response is a json object with:
         *
         *     "output": the result that is returned,
         *     "config": the new config, if there is one,
         *     "dirty_events": a list of events
         *
         * A new config or dirty events are passed to the listener.
         */

        JSONObject outputJson = null;
        JSONObject configJson = null;

        try {
            outputJson = new JSONObject( output );
            JSONArray dirtyEventsJson = null;

            if ( outputJson.has("error") ) {
                logger.error("error: " + outputJson.getString("error"));
                outputJson = null;
            }

            if (outputJson != null) {
                configJson = outputJson.optJSONObject(configKey);
                dirtyEventsJson  = outputJson.optJSONArray( dirtyEventsKey );

                List dirtyEvents = new ArrayList();
                if (dirtyEventsJson != null) {
                    for (int i = 0; i < dirtyEventsJson.length(); ++i) {
                        // Each element is turned into text, so a nested object arrives as its JSON
                        // string.
                        dirtyEvents.add(dirtyEventsJson.get(i).toString());
                    }
                }

                // The listener runs when either key is present, even for an empty dirty_events
                // array.
                if(configJson != null || dirtyEventsJson != null) {
                    dispatchToListener(configJson, dirtyEvents);
                }
            }

            if (outputJson != null) {
                outputJson = outputJson.optJSONObject(outputKey);
            }
        }catch (JSONException e) {
            logger.logException(e);
            return null;
        }

        return outputJson;
    }
}
