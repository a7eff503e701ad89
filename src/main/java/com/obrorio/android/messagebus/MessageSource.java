package com.obrorio.android.messagebus;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The message store client: fetches the messages after a beacon signal.
 */
interface MessageSource {
    MessageSource addListener(DownloaderListener listener);

    void cancel();

    void download(ArrayList ackIds, double delaySecs, long lastId, Long signalMessageId);

    interface DownloaderListener {
        void onMessages(JSONObject[] messages, long lastId);

        /**
         * The fetch failed or was dropped: go back to the beacon.
         */
        void scheduleBeacon();
    }
}
