/*
 * Takes the JSON parsed by VideoController.EndcapClickFetcher on its worker thread and posts an
 * OnResponseTask carrying this handler and the response to the shared Dispatcher. The callback
 * field is package-visible so that task can reach it.
 */
package com.obrorio.android.video;

import com.obrorio.android.util.Dispatcher;

import org.json.JSONObject;

final class EndcapResponseHandler implements VideoController.JsonCallback {

    private VideoController controller;
    final VideoController.JsonCallback callback;

    EndcapResponseHandler(VideoController controller,
                          VideoController.JsonCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public final void onResponse(final JSONObject response) {
        // The response is not handled on the calling worker thread; it is queued as a task on the
        // Dispatcher.
        Dispatcher.getInstance().post(new OnResponseTask(this, response));
    }
}
