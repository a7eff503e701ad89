package com.obrorio.android.flow;

import android.app.Activity;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.assets.AssetRegistry;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.download.Config;
import com.obrorio.android.hyprmx.HyprMXConfig;
import com.obrorio.android.hyprmx.HyprMXManager;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.video.VideoCacheManager;
import com.obrorio.android.video.VideoConfig;
import com.obrorio.android.video.VideoController;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The offers other players show: a flow whose "type" is "video" holds a video offer (the keys
 * VideoConfig reads) and one whose "type" is "hyprmx" a HyprMX offer (HyprMXConfig's keys), each
 * named by its "vic". The config's event flows say which videos are cached and which HyprMX
 * offers are prepared; the cached offer ids go into URLs as loaded_vts. Dispatcher thread only.
 */
public final class OfferFlows implements UrlBuilder.LoadedVtsSource {
    static final String VIDEO = "video";
    static final String HYPRMX = "hyprmx";

    final VideoCacheManager videoCache;
    final VideoController video;
    final HyprMXManager hyprMX;

    /**
     * HyprMX rewards go to rewards; the activity is the one HyprMX shows its offers over.
     */
    public OfferFlows(Activity activity, UrlBuilder urlBuilder, AssetsManager.AssetStorage storage, File partialsDir,
                      AdColonyManager.OfferCallback rewards) {
        videoCache = new VideoCacheManager(urlBuilder, storage, partialsDir);
        video = new VideoController(activity.getApplicationContext(), videoCache);
        VideoContainerActivity.setController(video);
        urlBuilder.setLoadedVtsSource(this);
        hyprMX = new HyprMXManager(activity);
        hyprMX.setOfferCallback(rewards);
    }

    /**
     * Takes the merged config: its "assets" entries of the "video" strategy and the offers of its
     * events' flows.
     */
    public void updateConfig(JSONObject merged, Config download) {
        videoCache.updateConfig(new AssetRegistry(new JsonMerger(merged).getObject("assets", "{}")), download);
        Set videos = new HashSet();
        Map hyprMXConfigs = new HashMap();
        JSONObject events = merged.optJSONObject("events");
        for (Iterator<String> it = events == null ? null : events.keys(); it != null && it.hasNext(); ) {
            JSONObject event = events.optJSONObject(it.next());
            JSONObject flows = event == null ? null : event.optJSONObject("flows");
            for (Iterator<String> names = flows == null ? null : flows.keys(); names != null && names.hasNext(); ) {
                JSONObject flow = flows.optJSONObject(names.next());
                String type = flow == null ? null : flow.optString("type");
                if (VIDEO.equals(type)) {
                    videos.add(new VideoConfig(new JsonMerger(flow)));
                } else if (HYPRMX.equals(type)) {
                    hyprMXConfigs.put(flow.optString("vic"), new HyprMXConfig(new JsonMerger(flow)));
                }
            }
        }
        video.updateAssets(videos);
        hyprMX.setConfig(hyprMXConfigs);
    }

    @Override
    public Set getLoadedVts() {
        return video.getCachedOfferIds();
    }

    boolean handles(FlowConfig config) {
        return VIDEO.equals(config.getType()) || HYPRMX.equals(config.getType());
    }

    /**
     * A video flow plays its video ("dl_url"), skippable when its "skippable" says so; it needs
     * the video cached, as a HyprMX flow needs offers prepared for its vic: else there is none.
     */
    Flow createFlow(FlowConfig config) {
        String vic = config.json.getString("vic", "");
        if (VIDEO.equals(config.getType())) {
            VideoConfig offer = new VideoConfig(config.json);
            return videoCache.getVideoFile(offer.getDownloadUrl()) == null ? null
                    : new VideoFlow(video, offer.getDownloadUrl(), vic, config.json.getBoolean("skippable", false));
        }
        return hyprMX.isAvailable(vic) ? new HyprMXFlow(hyprMX, vic) : null;
    }
}
