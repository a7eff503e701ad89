package com.obrorio.android.download;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.Utils;
import com.obrorio.android.util.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;


/**
 * Downloads one URL on its own thread after a delay. A 200/206 body goes to the listener; when the
 * listener returns false (or the status is an error) the attempt is retried as the Config says,
 * and after the last failure the listener gets a null stream. With a partials dir set, bodies go
 * through ResumableFetcher so an interrupted download resumes. No callback follows shutdown().
 */
public final class Downloader {
    public interface DownloadListener {
        /**
         * @return true when the listener took the stream (and closes it), false when it could not
         * use it: the downloader then closes it and may retry.
         */
        boolean onDownloaded(String name, InputStream input);
    }

    private final Logger log = Logger.root().child(this);
    private final Config config;
    private File partialsDir;
    private DownloadListener listener;
    private Fetcher fetcher;
    private boolean stopped;

    public Downloader(Config config) {
        this.config = config != null ? config : new Config(null);
    }

    public void setPartialsDir(File partialsDir) {
        this.partialsDir = partialsDir;
    }

    public synchronized void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public synchronized void clearListener() {
        listener = null;
    }

    public synchronized void shutdown() {
        stopped = true;
        if (fetcher != null) {
            fetcher.abort();
        }
        notifyAll();
    }

    public void download(final String name, final String url, final double delaySecs) {
        new WorkerThread(new Runnable() {
            @Override
            public void run() {
                if (!pause(delaySecs * 1000)) return;
                for (int attempt = 0; attempt <= config.getRetries(); attempt++) {
                    if (attempt > 0 && !pause(config.getRetryDelaySecs() * 1000.0)) return;
                    if (fetchOnce(name, url)) return;
                }
                DownloadListener l = current();
                if (l != null) l.onDownloaded(name, null);
            }
        }).start();
    }

    private synchronized DownloadListener current() {
        return stopped ? null : listener;
    }

    /**
     * Waits, unless shut down meanwhile; returns false once shut down.
     */
    private synchronized boolean pause(double ms) {
        long end = System.currentTimeMillis() + (long) Math.max(0, ms);
        try {
            for (long left; !stopped && (left = end - System.currentTimeMillis()) > 0; ) {
                wait(left);
            }
        } catch (InterruptedException e) {
            stopped = true;
        }
        return !stopped;
    }

    /**
     * @return true when the download is over (delivered or shut down)
     */
    private boolean fetchOnce(String name, String url) {
        Fetcher f = new HttpDownloader();
        if (partialsDir != null) {
            f = new ResumableFetcher(f, partialsDir);
        }
        synchronized (this) {
            if (stopped) return true;
            fetcher = f;
        }
        f.setTimeout(config.getTimeoutMs());
        InputStream in = null;
        try {
            in = f.open(url);
            int status = f.getStatusCode();
            log.debug("status " + status + " for " + name);
            if (status == 200 || status == 206) {
                DownloadListener l = current();
                if (l == null) return true;
                if (l.onDownloaded(name, in)) {
                    in = null;
                    return true;
                }
            }
        } catch (AbortedException e) {
            return true;
        } catch (IOException e) {
            log.warn("download of " + name + " failed: " + e);
        } finally {
            Utils.closeQuietly(in);
        }
        return current() == null;
    }
}
