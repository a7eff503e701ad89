package com.obrorio.android.video;

import org.json.JSONObject;

/**
 * Hands the endcap click response to the caller's callback on the Dispatcher thread.
 */
final class OnResponseTask implements Runnable {
    private final EndcapResponseHandler handler;
    private final JSONObject response;

    OnResponseTask(EndcapResponseHandler handler, JSONObject response) {
        this.handler = handler;
        this.response = response;
    }

    @Override
    public void run() {
        handler.callback.onResponse(response);
    }
}
