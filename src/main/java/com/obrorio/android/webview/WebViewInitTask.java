/*
 * Wraps engine.createWebView as a Runnable, so the WebView is created whenever a queue runs this
 * task.
 */
package com.obrorio.android.webview;

final class WebViewInitTask implements Runnable {
    private final FlowEngine engine;

    WebViewInitTask(FlowEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.createWebView();
    }
}
