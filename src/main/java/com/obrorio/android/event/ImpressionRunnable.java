/*
 * Builds the current flow's impression URL and, when one results, sends it on a new thread through
 * UrlFetchTask; with no current flow or no impression config it does nothing.
 */
package com.obrorio.android.event;

import com.obrorio.android.configuration.UrlConfig;

final class ImpressionRunnable implements Runnable{
    final FlowEvent event;

    ImpressionRunnable(FlowEvent flowEvent) {
        event = flowEvent;
    }

    @Override
    public final void run() {
        if (event.currentFlow == null) {
            return;
        }

        UrlConfig config = event.currentFlow.getImpressionConfig();
        if (config == null) {
            return;
        }

        String impressionUrl = event.impressionUrlBuilder.buildUrl(config);
        // An empty URL from the builder means no impression is sent; the failure is only logged.
        if (!impressionUrl.isEmpty()) {
            Thread executionThread = new Thread(new UrlFetchTask(this, impressionUrl));
            executionThread.start();
        } else {
            event.log.info("Impression firing failed: no impression url found");
        }
    }
}
