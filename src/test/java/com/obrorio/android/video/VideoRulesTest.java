/*
 * Exercises VideoCacheManager and VideoController against files served by OfferHosting. setUp
 * builds the cache on the dispatcher thread, and calls into it go through onDispatcher. The first
 * test checks a cap of ten cached videos: an eleventh is refused until the ten have expired, then
 * it evicts them all. The second test checks that the completion pixel is requested once per
 * openVideo while each progress call is requested.
 */
package com.obrorio.android.video;

import static com.obrorio.android.OfferHosting.asked;
import static com.obrorio.android.OfferHosting.await;
import static com.obrorio.android.OfferHosting.onDispatcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrorio.android.OfferHosting;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.storage.ExternalFileStorage;
import com.obrorio.android.storage.UrlBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    private String server;
    private Context app;
    private VideoCacheManager cache;

    @Before
    public void setUp() throws Exception {
        server = OfferHosting.start();
        app = RuntimeEnvironment.getApplication();
        cache = onDispatcher(() -> {
            ExternalFileStorage storage = new ExternalFileStorage(app);
            // The cache downloads into the storage's partials directory.
            return new VideoCacheManager(new UrlBuilder(), storage, storage.getPartialsDir());
        });
    }

    private void download(Map<String, Integer> urls) throws Exception {
        onDispatcher(() -> {
            cache.downloadVideos(urls);
            return null;
        });
    }

    /** On the dispatcher thread: how many of the videos are cached. */
    private int cached(Map<String, Integer> urls) {
        int n = 0;
        // A non-null file from getVideoFile counts as cached.
        for (String url : urls.keySet()) n += cache.getVideoFile(url) != null ? 1 : 0;
        return n;
    }

    @Test
    public void atMostTenVideosAreKeptAndExpiredOnesMakeRoom() throws Exception {
        Map<String, Integer> ten = new HashMap<>();
        // Ten distinct URLs fill the cap exactly.
        for (int i = 0; i < 10; i++) ten.put(server + "/files/cap" + i + ".mp4", 1);
        Map<String, Integer> eleventh = Collections.singletonMap(server + "/files/cap10.mp4", 1);
        download(ten);
        await(() -> cached(ten) == 10);
        download(eleventh);
        // A fixed wait is used because absence cannot be polled. It gives a refused download time
        // to have appeared.
        Thread.sleep(500);
        // The eleventh is not cached while ten unexpired videos are held.
        assertEquals(0, (int) onDispatcher(() -> cached(eleventh)));
        // asked again, the ten count as fresh now; their expiry (1 s) passes
        download(ten);
        Thread.sleep(2100);
        // Asked for once the ten have expired, the eleventh takes a place.
        download(eleventh);
        await(() -> cached(eleventh) == 1);
        // None of the ten remain, not just the one that made room.
        assertEquals(0, (int) onDispatcher(() -> cached(ten)));
    }

    @Test
    public void completionPixelFiresOncePerPlay() throws Exception {
        String url = server + "/files/once.mp4";
        // Only dl_url, oid and exp carry real values.
        JSONObject json = new JSONObject().put("dl_url", url).put("oid", "once").put("exp", 600);
        // Every other listed key is given the string "1".
        for (String key : new String[]{"ck_url", "cn_url", "ec_slcb", "ec_to", "ec_url", "ec_ck_url", "app_id",
                "completion_time", "exit_delay", "use_cd", "cd_text", "tc"}) {
            json.put(key, "1");
        }
        VideoController controller = onDispatcher(() -> new VideoController(app, cache));
        onDispatcher(() -> {
            controller.updateAssets(Collections.singleton(new VideoConfig(new JsonMerger(json))));
            return null;
        });
        // Waits until the offer "once" is cached before playing it.
        await(() -> controller.getCachedOfferIds().contains("once"));
        String complete = "/pixel/complete?vic=once";
        String progress = "/pixel/progress?vic=once";
        // The whole sequence runs as one dispatcher task, so no other dispatcher work falls
        // between the two plays.
        boolean opened = onDispatcher(() -> {
            // The URL is marked valid before openVideo is called.
            controller.markVideoValid(url);
            boolean first = controller.openVideo(url, "once", false);
            // First play: the completion pixel is fired twice and progress twice. Only one
            // completion request is expected, but both progress requests are.
            controller.fireCompletionPixel(server + complete);
            controller.fireProgressPixel(server + progress);
            controller.fireCompletionPixel(server + complete);
            controller.fireProgressPixel(server + progress);
            boolean second = controller.openVideo(url, "once", false);
            // Second play: its completion pixel is expected again, giving two completion requests
            // in total.
            controller.fireCompletionPixel(server + complete);
            return first && second;
        });
        assertTrue(opened);
        await(() -> asked(progress) == 2 && asked(complete) == 2);
        // Waits again so that any late extra completion request would show up in the count.
        Thread.sleep(300);
        assertEquals(2, asked(complete));
    }
}
