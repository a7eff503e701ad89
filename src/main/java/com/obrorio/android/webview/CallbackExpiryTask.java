/*
 * Removes a callback id's stored reply from the engine's responses map while holding the engine's
 * lock. Any other block synchronized on the same engine cannot run at the same time.
 */
package com.obrorio.android.webview;

/**
 * Drops a reply nobody has read.
 */
final class CallbackExpiryTask implements Runnable {
    private final FlowEngine engine;
    private final String callbackId;

    CallbackExpiryTask(FlowEngine engine, String callbackId) {
        this.engine = engine;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        synchronized (engine) {
            engine.responses.remove(callbackId);
        }
    }
}
