/*
 * Reads the whole reply into memory before parsing it. Every failure, and a null stream, calls
 * notifyCancelled instead of delivering.
 */
package com.obrorio.android.messagebus;

import com.obrorio.android.download.Downloader;
import com.obrorio.android.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the message store reply {"last_id":N,"messages":[...]}; a failure sends the bus back to
 * the beacon.
 */
final class DownloadCallback implements Downloader.DownloadListener {
    private final MessageDownloader owner;

    DownloadCallback(MessageDownloader owner) {
        this.owner = owner;
    }

    @Override
    public boolean onDownloaded(String name, InputStream input) {
        // A null stream means there is no body to parse.
        if (input == null) {
            owner.notifyCancelled();
            return true;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = input.read(buf)) != -1; ) out.write(buf, 0, n);
            JSONObject reply = new JSONObject(out.toString("UTF-8"));
            JSONArray list = reply.optJSONArray("messages");
            // A reply without "messages" still delivers an empty array together with its last_id.
            JSONObject[] messages = new JSONObject[list == null ? 0 : list.length()];
            for (int i = 0; i < messages.length; i++) {
                // One entry that is not an object throws, and the whole reply is dropped.
                messages[i] = list.getJSONObject(i);
            }
            // A reply without a numeric last_id throws here, so no message is delivered.
            owner.deliverMessages(messages, reply.getLong("last_id"));
        } catch (Exception e) {
            owner.log.logException(e);
            owner.notifyCancelled();
        } finally {
            Utils.closeQuietly(input);
        }
        // Returns true on every path, after the stream has been closed.
        return true;
    }
}
