package com.obrorio.android.webview;

/**
 * Calls the page's ready() once the brain is active.
 */
final class OnReadyMainTask implements Runnable {
    private final FlowEngine.JsBridge bridge;

    OnReadyMainTask(FlowEngine.JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        if (bridge.engine().activeWebView != null) {
            bridge.engine().activeWebView.evaluateJavascript("ready()", null);
        }
    }
}
