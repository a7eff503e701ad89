package com.obrorio.android.webview;

/**
 * Runs on the main thread: asks the active brain to take the new state.
 */
final class StateChangeTask implements Runnable {
    private final FlowEngine engine;
    private final String callbackId;

    StateChangeTask(FlowEngine engine, String callbackId) {
        this.engine = engine;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        if (engine.activeWebView != null) {
            engine.activeWebView.evaluateJavascript(FlowEngine.stateChangeFunction + "('" + callbackId + "')", null);
        }
    }
}
