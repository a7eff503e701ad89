package com.obrorio.android.webview;

/**
 * A new brain is loaded: tell it the current state, then let every event recalculate.
 */
final class OnReadyDispatcherTask implements Runnable {
    private final FlowEngine.JsBridge bridge;

    OnReadyDispatcherTask(FlowEngine.JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        bridge.engine().fireStateChange();
        bridge.engine().resetFlow();
    }
}
