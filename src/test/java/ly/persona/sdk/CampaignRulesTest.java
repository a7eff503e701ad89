/*
 * Checks how CampaignAd loads, caches and reports campaigns against PersonaServer, which logs each
 * request it receives as one text line that the tests match with whole-string regular expressions.
 * Each test starts from a freshly initialized SDK through Hosting.initializedProcess. Outcomes are
 * read from a shared listener that appends one token per callback, so a whole callback sequence is
 * compared as a single string. Hosting.await runs the main looper until a condition holds, which
 * is how background results reach the listener, and Hosting.settle is used where the check is that
 * nothing more arrives. The last two tests call the download code directly, without a placement.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.util.AdSettings;
import ly.persona.sdk.util.JobScheduler;
import standin.PersonaServer;

/** The rules campaigns rest on: no fill, failed downloads, the pre-cache alarm, cache exclusion, reward method. */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ordered log of listener callbacks, each token followed by a space, so "loaded 121 " means
     * one successful load followed by one failure with code 121.
     */
    private final StringBuilder calls = new StringBuilder();
    private final AdListener listener = new AdListener() {
        @Override
        public void onAdLoaded() {
            calls.append("loaded ");
        }

        @Override
        public void onAdFailed(Throwable error) {
            // A PersonaError adds its integer code. Any other Throwable adds its message, which is
            // where the "No ads available now" token comes from.
            calls.append(error instanceof PersonaError ? ((PersonaError) error).getErrorCode() : error.getMessage()).append(' ');
        }

        @Override
        public void onAdRewarded(Impression impression) {
            calls.append("rewarded ");
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server runs before init so the init request has somewhere to go.
        PersonaServer.start();
        // Clears the SDK's static state and blocks until init reports success, so every test
        // begins with an initialized SDK and an empty callback log.
        Hosting.initializedProcess();
    }

    @Test
    public void noFillAndFailedDownloadArmThePrecacheAlarm() throws Exception {
        // Auto caching is switched on before the load, and the test then expects a repeating alarm
        // to be scheduled.
        Personaly.setAutoCaching(true);
        CampaignAd.get("video-broken").setListener(listener).load();
        // The campaign's video points to a file the server lacks. The download is attempted, as
        // the check below shows, yet the listener receives the no-fill message rather than a
        // download error.
        Hosting.await(() -> calls.toString().equals("No ads available now "));
        assertFalse(CampaignAd.get("video-broken").isReady());
        assertTrue(PersonaServer.received().contains("GET /files/missing.mp4"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The repeat interval is 3600000 ms, one hour.
        assertEquals(3600000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // Taking the count first lets the wait below require exactly one new campaigns request for
        // video-empty.
        int before = count("GET /api/campaigns?.*placementId=video-empty&.*");
        // Fires the receiver by hand with its action string, as the alarm would.
        new CampaignAlarmReceiver().onReceive(app, new Intent("CAMPAIGN_ALARM_ACTION"));
        Hosting.await(() -> count("GET /api/campaigns?.*placementId=video-empty&.*") == before + 1);
    }

    @Test
    public void cachedCampaignMustBeShownBeforeMoreAreLoadedWithoutIt() throws Exception {
        CampaignAd ad = CampaignAd.get("video-1").setListener(listener);
        // The first load caches a campaign and reports "loaded".
        ad.load();
        Hosting.await(() -> calls.toString().equals("loaded "));
        // A second load while that campaign is still cached and unshown fails with code 121.
        ad.load();
        Hosting.await(() -> calls.toString().equals("loaded 121 "));

        // Marking the ad as shown and then hidden makes the next load ask the server to leave out
        // the cached campaign.
        ad.setShowing(true);
        ad.setShowing(false);
        ad.load();
        Hosting.await(() -> calls.toString().equals("loaded 121 No ads available now "));
        // Only the load after the show carries exclude=c-video, so neither earlier load sent it.
        assertEquals(1, count("GET /api/campaigns?.*placementId=video-1&.*exclude=c-video.*"));
    }

    @Test
    public void loosePlayableAssetsAreCachedBesideItsPage() throws Exception {
        CampaignAd ad = CampaignAd.get("inter-2").setListener(listener);
        ad.load();
        Hosting.await(() -> calls.toString().equals("loaded "));
        // getHtml returns a URI to the cached page, and its parent folder is where the loose
        // playable files must land.
        File dir = new File(Uri.parse(ad.getHtml()).getPath()).getParentFile();
        assertTrue(new File(dir, "game.js").isFile());
        assertTrue(new File(dir, "logo.png").isFile());
        // The cached page still names game.js by a relative path, so it resolves to the copy saved
        // beside it.
        assertTrue(AdSettings.readFile(new File(dir, "index.html")).startsWith("<html><body><script src=\"game.js\">"));
    }

    @Test
    public void onlyClientRewardedVideosReward() throws Exception {
        CampaignAd ad = CampaignAd.get("inter-1").setListener(listener);
        ad.load();
        Hosting.await(() -> calls.toString().equals("loaded "));
        // Finishing the impression makes the SDK ask the server's canReward endpoint for this
        // placement.
        ad.reportImpressionFinished(ad.getImpressionId());
        Hosting.await(() -> count("GET /api/canReward/inter-1") == 1);
        // Settling after the check means a late onAdRewarded would already be in the log, yet the
        // log must still hold only "loaded ".
        Hosting.settle();
        assertEquals("loaded ", calls.toString());
    }

    @Test
    public void disposingOnePlacementKeepsTheLoadOfAnother() throws Exception {
        // Both jobs block on this latch and are queued before the load, so the dispose below
        // happens while they still hold the scheduler.
        final CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            JobScheduler.schedule(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        CampaignAd.get("inter-1").setListener(listener).load();
        // get creates the video-1 entry, so dispose has an entry to remove.
        CampaignAd.get("video-1");
        CampaignAd.dispose("video-1");
        release.countDown();
        // After release, the inter-1 load must still finish even though another placement was
        // disposed in between.
        Hosting.await(() -> calls.toString().equals("loaded "));
    }

    @Test
    public void failurePostedBeforeDisposeReachesNoListener() throws Exception {
        // Showing a placement that never loaded posts a failure to the main looper. The dispose
        // runs before the looper is idled, so settle must find no callback at all.
        CampaignAd.get("video-1").setListener(listener).show();
        CampaignAd.dispose("video-1");
        Hosting.settle();
        assertEquals("", calls.toString());
    }

    @Test
    public void partlyCachedFileIsResumedFromItsLength() throws Exception {
        File dir = new File(AdSettings.videoDir(), "resume");
        String video = "not a real video: 0123456789abcdef";
        // Stores only the first 10 characters, as a download cut short would.
        assertTrue(AdSettings.writeFile(video.substring(0, 10), dir, "ad.mp4"));
        URL url = new URL(PersonaServer.start().replace("/api", "/files/ad.mp4?chunked"));
        // Because a file of length 10 already exists, the request must ask for bytes=10- and
        // append the rest, so the file ends equal to the full string.
        assertTrue(PersonaManager.getInstance().client.downloadFile(url, dir, "ad.mp4"));
        assertEquals(video, AdSettings.readFile(new File(dir, "ad.mp4")));
        assertTrue(PersonaServer.received().contains("GET /files/ad.mp4?chunked Range: bytes=10-"));
    }

    @Test
    public void aCampaignWithAPartMissingIsNotCached() throws Exception {
        String files = PersonaServer.start().replace("/api", "/files/");
        // One archive URL has no scheme or host and the other is on the server. Each must make
        // downloadCampaign return false.
        String[] zips = {"files/playable.zip", files + "cut.zip"};
        for (int i = 0; i < zips.length; i++) {
            AdResponse.Campaign zipped = campaign("zip" + i);
            zipped.zippedUrl = zips[i];
            assertFalse(DownloadManager.downloadCampaign(zipped));
        }
        AdResponse.Campaign loose = campaign("loose");
        // One loose file is fetchable and one is relative. A single failing part is enough for the
        // whole campaign to fail.
        loose.playableUrls = Arrays.asList(files + "game.js", "files/logo.png");
        assertFalse(DownloadManager.downloadCampaign(loose));

        // The missing end-card asset comes first in the first list and last in the second. The
        // third list is empty, and every case must still end with downloadVideo returning false.
        List<List<String>> endAssets = Arrays.asList(Arrays.asList(files + "gone.png", files + "logo.png"),
                Arrays.asList(files + "logo.png", files + "gone.png"), Collections.<String>emptyList());
        for (int i = 0; i < endAssets.size(); i++) {
            AdResponse.Campaign video = campaign("video" + i);
            video.videoUrl = files + "ad.mp4";
            video.endCards = Collections.singletonList(new AdResponse.EndCard(files + "endcard.html"));
            video.endCards.get(0).assets = endAssets.get(i);
            assertFalse(DownloadManager.downloadVideo(video));
        }
    }

    /**
     * Builds a minimal campaign with a hash and a non-empty tag. Each test sets its own URLs.
     */
    private static AdResponse.Campaign campaign(String hash) {
        AdResponse.Campaign campaign = new AdResponse.Campaign();
        campaign.hash = hash;
        campaign.tag = "<p>";
        return campaign;
    }

    /**
     * String.matches needs the whole request line to match, so patterns use ".*" around the fixed
     * parts.
     */
    private static int count(String pattern) {
        return (int) PersonaServer.received().stream().filter(r -> r.matches(pattern)).count();
    }
}
