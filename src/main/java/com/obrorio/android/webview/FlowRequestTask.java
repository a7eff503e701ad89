package com.obrorio.android.webview;

/**
 * Runs on the main thread: asks the active brain for an event's current flow.
 */
final class FlowRequestTask implements Runnable {
    private final FlowEngine engine;
    private final String callbackId;

    FlowRequestTask(FlowEngine engine, String callbackId) {
        this.engine = engine;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        if (engine.activeWebView != null) {
            engine.activeWebView.evaluateJavascript(FlowEngine.getCurrentFlowFunction + "('" + callbackId + "')", null);
        }
    }
}
