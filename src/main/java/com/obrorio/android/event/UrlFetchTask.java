/*
 * Requests an impression URL on its own thread and only logs the outcome: a success line for a
 * status from 200 to 399, and the exception when the request throws.
 */
package com.obrorio.android.event;

import com.obrorio.android.download.Fetcher;
import com.obrorio.android.download.HttpDownloader;

final class UrlFetchTask implements Runnable {
    private String url;
    private ImpressionRunnable parent;

    UrlFetchTask(ImpressionRunnable impressionRunnable, String url) {
        parent = impressionRunnable;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            Fetcher fetcher = new HttpDownloader();
            fetcher.open(url);
            int status = fetcher.getStatusCode();
            // Statuses outside 200 to 399 are neither logged nor retried.
            if (status >= 200 && status < 400) {
                parent.event.log.info("Successfully fired impression to " + url);
            }
        } catch (Exception e) {
            // Any exception from opening the URL or reading its status is caught here, so the
            // background thread ends without throwing.
            parent.event.log.info("Impression firing failed (url: " + url + ")");
            parent.event.log.logException(e);
        }
    }
}
