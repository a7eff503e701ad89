/*
 * Hands one received message to each of the controller's listeners in turn; each entry must be a
 * MessageDispatcher, or the cast throws ClassCastException.
 */
package com.obrorio.android.messagebus;

import org.json.JSONObject;

final class DispatchTask implements Runnable {
    private final ComBusController controller;
    private final JSONObject message;

    DispatchTask(ComBusController controller, JSONObject message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public void run() {
        for (Object dispatcher : controller.listeners) {
            ((ComBusController.MessageDispatcher) dispatcher).dispatch(message);
        }
    }
}
