/*
 * Reads the rewards_ack download, joins its lines into one string and posts it to the dispatcher
 * as an AckReplyRunnable. On a read stream, and on a null stream, it posts an AckCancelRunnable
 * through cancelAckLater, which frees RewardsManager for the next ack.
 */
package com.obrorio.android.rewards;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.obrorio.android.download.Downloader;

final class AckResponseHandler implements Downloader.DownloadListener {
    final RewardsManager manager;
    
    AckResponseHandler(RewardsManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final boolean onDownloaded(String filename, InputStream is) {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            try {
                String line;
                // Lines are joined without separators, so a body of "1\n" becomes "1". The reader
                // uses the platform default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
            } catch (IOException e) {
                manager.log.logException(e);
                return false;
            }
            String response = sb.toString();
            RewardsManager.getDispatcher().post(new AckReplyRunnable(this, response));
            manager.cancelAckLater();
            return true;
        } else {
            manager.log.warn("unable to ack");
            manager.cancelAckLater();
        }
        return false;
    }
}
