/*
 * Runs on a WorkerThread and sends one request to a tracking URL. Success is logged only for
 * status codes 200 to 399. Any exception, including a malformed URL, is logged through the owning
 * controller's logger. The connection is always disconnected at the end.
 */
package com.obrorio.android.video;

import java.net.HttpURLConnection;
import java.net.URL;

final class PixelFirer implements Runnable {

    private VideoController controller;
    private String url;

    PixelFirer(VideoController controller, String url) {
        this.controller = controller;
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            URL uri = new URL(this.url);
            conn = (HttpURLConnection) uri.openConnection();

            // HttpURLConnection sends the request, a GET by default, when the status code is first
            // asked for, and blocks until it arrives.
            int responseCode = conn.getResponseCode();

            // Codes outside 200–399 produce no log line at all; only exceptions reach the failure
            // branch.
            if (responseCode >= 200 && responseCode < 400) {
                controller.logger.debug("Successfully fired pixel to " + this.url);
            }
        } catch (Exception e) {
            controller.logger.debug("Pixel firing failed (url: " + url + ")");
            controller.logger.logException(e);
        } finally {
            // conn is still null when URL parsing or openConnection threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
