/*
 * Coordinates video offers between the ad configuration, the download cache and the playback
 * screen. updateAssets stores copies of the offered VideoConfigs and passes each complete config's
 * URL and expiration to VideoCacheManager.downloadVideos. openVideo picks a valid cached config,
 * requires its file on disk, and starts VideoContainerActivity with the parameters in a Bundle.
 * Tracking pixels run on WorkerThreads. PixelFirer sends progress and completion pixels, with
 * completion once per opened video. EndcapClickFetcher returns JSON through EndcapResponseHandler
 * to the Dispatcher. Methods that touch state have the Dispatcher check the calling thread.
 */
package com.obrorio.android.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.util.WorkerThread;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoController {

    /**
     * Reset by openVideo and set by the first completion pixel, so only one completion pixel is
     * sent per launched video.
     */
    private boolean completionFired;

    private final VideoCacheManager cache;
    private final Context context;
    /**
     * Copies of the configs from the last updateAssets call that changed something. openVideo and
     * getCachedOfferIds read them.
     */
    private Set cachedAssets = new HashSet();
    private static String tag = "tpvideo";
    /**
     * Package-visible so PixelFirer logs through this controller.
     */
    Logger logger = Logger.root().child(this);

    private static Dispatcher dispatcher() {
        return Dispatcher.getInstance();
    }

    /**
     * Reads the whole response body as UTF-8 on a worker thread, parses it as a JSON object, and
     * passes it to the callback on that thread. Any failure, malformed JSON included, is only
     * logged, and the callback is not called.
     */
    static final class EndcapClickFetcher implements Runnable {

        private Logger logger = Logger.root().child(VideoController.class);
        private String url;
        private JsonCallback callback;

        public EndcapClickFetcher(String url, JsonCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public final void run() {

            BufferedReader reader = null;

            try {
                URL url = new URL(this.url);
                InputStream inputStream = url.openStream();
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                StringBuilder endcapPixelResponse = new StringBuilder();
                int i;
                while ((i = reader.read()) != -1) {
                    endcapPixelResponse.append((char) i);
                }

                // Reached only after the full body was read and parsed.
                callback.onResponse(new JSONObject(endcapPixelResponse.toString()));
            } catch (Exception e) {
                logger.warn("Endcap click pixel firing failed");
                logger.logException(e);
            } finally {
                // Closing the reader also closes the underlying stream from openStream.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        logger.warn(e.getMessage());
                        logger.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Receives one parsed JSON object. EndcapResponseHandler implements it to move the result onto
     * the Dispatcher.
     */
    public interface JsonCallback {

        void onResponse(JSONObject response);
    }

    public VideoController(Context context,
                           VideoCacheManager cache) {

        dispatcher().checkThread();

        this.context = context;
        this.cache = cache;
        // Starting the font download here lets openVideo pass a font path once the file exists.
        cache.downloadFontAwesome();
    }

    private void firePixel(String url, boolean complete) {

        dispatcher().checkThread();

        logger.debug("fireVideoPixel - url: " + url + "isCompletion: " + complete);

        if (complete) {
            // A second completion pixel is ignored until openVideo resets the flag. Progress
            // pixels are never deduplicated.
            if (completionFired) {
                logger.info("ignore completion pixel, fired before");
                return;
            }
            completionFired = true;
        }
        // The network call runs off the Dispatcher thread.
        new WorkerThread(new PixelFirer(this, url)).start();
    }

    /**
     * Offer id → list of configs. Configs without an oid all fall under "".
     */
    private static Map groupByOfferId(Set offers) {

        Map configsByOfferId = new HashMap();

        for (Object o : offers) {
            VideoConfig conf = (VideoConfig) o;
            String offerId = conf.getOfferId();

            List l = (List) configsByOfferId.get(offerId);
            if (l == null) {
                l = new LinkedList();
                configsByOfferId.put(offerId, l);
            }

            l.add(conf);
        }

        return configsByOfferId;
    }

    /**
     * Equal only if total sizes, the number of offer ids and each id's list size match, and every
     * config in A equals one in B's list. Example: A has two configs under "1"; B has one under
     * "1" and one under "2" → false at the id count.
     */
    private static boolean sameConfig(Set assetsA, Set assetsB) {

        if (assetsA.size() != assetsB.size()) {
            return false;
        }

        Map mapA = groupByOfferId(assetsA);
        Map mapB = groupByOfferId(assetsB);

        if (mapA.size() != mapB.size()) {
            return false;
        }

        for (Object m : mapA.entrySet()) {
            Map.Entry e = (Map.Entry) m;

            List listA = (List) e.getValue();
            List listB = (List) mapB.get(e.getKey());

            if (listB == null) {
                return false;
            }

            if (listA.size() != listB.size()) {
                return false;
            }

            for (Object value : listA) {
                VideoConfig conf = (VideoConfig) value;

                if (!listB.contains(conf)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The cache keeps VideoConfig.copy() results, not the caller's instances.
     */
    private static Set copyAssets(Set assets) {

        Set result = new HashSet();

        for (Object o : assets) {
            result.add(((VideoConfig) o).copy());
        }

        return result;
    }

    public void markVideoValid(String videoUrl) {

        dispatcher().checkThread();

        cache.markVideoValid(videoUrl);
    }

    public boolean openVideo(String videoUrl, String placementId, boolean skippable) {

        dispatcher().checkThread();

        logger.debug("open video url " + videoUrl);

        VideoConfig assetConfig = null;

        // The first config whose download URL matches and that passes isValid wins.
        for (Object o : cachedAssets) {
            VideoConfig config = (VideoConfig) o;

            if (!config.getDownloadUrl().equals(videoUrl) || !config.isValid()) {
                continue;
            }

            assetConfig = config;
            break;
        }

        if (assetConfig == null) {
            logger.warn("video not found");
            return false;
        }

        // Also requires the cache to have the asset marked valid, not just a file on disk.
        if (cache.getVideoFile(videoUrl) != null) {
            VideoContainerActivity.Params params = new VideoContainerActivity.Params();

            params.setPlacementId(placementId);
            params.setSkippable(skippable);
            // An empty path is passed while the font file is not yet downloaded.
            params.setFontAwesomePath(cache.getFontAwesomeFile() == null ? "" : cache.getFontAwesomeFile().getAbsolutePath());
            params.setVideoPath(cache.getVideoFile(videoUrl).getAbsolutePath());
            params.setVideoConfig(assetConfig);

            // Reset before launch so this playback may send its completion pixel.
            completionFired = false;

            Bundle bundle = new Bundle();
            try {
                params.writeToBundle(bundle);
            } catch (JSONException e) {
                logger.logException(e);
                return false;
            }

            Intent i = new Intent(context, VideoContainerActivity.class);
            i.putExtras(bundle);
            // Android requires this flag when an Activity is started from a context that is not an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
            return true;
        }

        return false;
    }

    public void updateAssets(Set newConfigs) {
        dispatcher().checkThread();

        // Null becomes an empty set. It clears cachedAssets, but downloadVideos receives an empty
        // map, so entries already in the cache manager are not removed.
        if (newConfigs == null) {
            newConfigs = new HashSet();
        }

        if (sameConfig(cachedAssets, newConfigs)) {
            logger.debug("Configuration did not change, not rescheduling downloads");
            return;
        }

        cachedAssets = copyAssets(newConfigs);

        Map assets = new HashMap();

        for (Object o : cachedAssets) {

            VideoConfig config = (VideoConfig) o;

            // Incomplete configs stay in cachedAssets but get nothing downloaded.
            if (!config.isComplete()) {
                continue;
            }

            // If two configs share a download URL, the one iterated last sets the TTL.
            assets.put(config.getDownloadUrl(), config.getExpiration());
        }

        cache.downloadVideos(assets);
    }

    public void fireProgressPixel(String url) {
        firePixel(url, false);
    }

    public void fireCompletionPixel(String url) {
        firePixel(url, true);
    }

    public Set getCachedOfferIds() {
        dispatcher().checkThread();

        Set result = new HashSet();

        for (Object o : cachedAssets) {
            VideoConfig config = (VideoConfig) o;

            // Reports only offers whose config is valid and whose file the cache currently serves.
            if (config.isValid() && cache.getVideoFile(config.getDownloadUrl()) != null) {
                result.add(config.getOfferId());
            }
        }
        return result;
    }

    public void fireEndcapPixel(String url, JsonCallback callback) {
        dispatcher().checkThread();

        logger.debug("fireEndcapPixel");
        logger.debug("endcapPixelUrl: " + url);

        // The caller's callback is wrapped so the parsed response reaches it through the
        // Dispatcher instead of the fetcher's thread.
        EndcapClickFetcher fetcher = new EndcapClickFetcher(url, new EndcapResponseHandler(this, callback));
        new WorkerThread(fetcher).start();
    }
}
