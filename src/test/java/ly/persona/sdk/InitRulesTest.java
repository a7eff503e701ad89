/*
 * Checks the SDK's init and ad rules directly, without starting PersonaServer. The tests build the
 * init body from Personaly.CONFIG, parse init and ad responses built by hand, build a creative
 * request query, and cancel JobScheduler jobs by tag. Only the first test clears process state,
 * because it is the only one that reads the shared CONFIG.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.persona.sdk.util.JobScheduler;

/** The rules init rests on: the init body, parsing server answers, background job tags. */
@RunWith(RobolectricTestRunner.class)
public class InitRulesTest {

    @Test
    public void initBodyKeepsLastValidTargetingAndLeavesOutUnset() throws Exception {
        Hosting.newProcess();
        // Age 0, gender "other" and a dot-separated date are each rejected, so none of the three
        // keys appears in the body.
        Personaly.CONFIG.setAge(0).setGender("other").setDateOfBirth("15.01.1990");
        JSONObject empty = new JSONObject(Initialization.buildInitBody());
        assertFalse(empty.has("age") || empty.has("gender") || empty.has("dateOfBirth"));

        // Each later invalid value (age 200, an empty gender, a null user id) is ignored, so the
        // last valid ones are kept: 42, "MALE" and "u1".
        Personaly.CONFIG.setAge(42).setAge(200).setGender("MALE").setGender("").setUserId("u1").setUserId(null);
        JSONObject body = new JSONObject(Initialization.buildInitBody());
        assertEquals(42, body.getInt("age"));
        assertEquals("MALE", body.getString("gender"));
        assertEquals("u1", body.getString("userId"));

        Locale locale = Locale.getDefault();
        // Under this locale the date must still come out with Western digits and slashes. The
        // finally block restores the default locale so the change cannot reach other tests.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertEquals("2001/12/24", Personaly.CONFIG.setDateOfBirth(2001, 11, 24).getDateOfBirth());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void initAnswerGivesSessionOnlyOnSuccess() {
        // The placements array mixes an object with the number 7. Only the object becomes a
        // placement, so the size is 1.
        Initialization ok = Initialization.parse(new RestClient.Response(200,
                "{\"status\":\"ok\",\"token\":\"t1\",\"testMode\":true,\"placements\":[{\"id\":\"p1\",\"type\":\"app_wall\"},7]}"));
        assertEquals("t1", ok.token);
        assertTrue(ok.testMode);
        assertEquals(1, ok.placements.size());
        assertEquals("app_wall", ok.placements.get(0).type);

        // A 401 keeps the status code but drops the token, so no session comes from a refusal.
        Initialization refused = Initialization.parse(new RestClient.Response(401, "{\"token\":\"t2\"}"));
        assertNull(refused.token);
        assertEquals(401, refused.code);
        // A 200 whose body is not JSON, and a 204 with an empty body, both parse to null.
        assertNull(Initialization.parse(new RestClient.Response(200, "<html>")));
        assertNull(Initialization.parse(new RestClient.Response(204, "")));
    }

    @Test
    public void adRequestsNameEveryExcludedIdAndAdsNeedAnImpression() {
        // Each excluded id becomes its own exclude= parameter, in list order, between numOfAds and
        // creativeType.
        String query = new AdsResponse.CreativeRequest("wifi", "n1", 2, "image", Arrays.asList("a", "b"))
                .toUrlMap().toQueryParams();
        assertEquals("?connectionType=wifi&placementId=n1&numOfAds=2&exclude=a&exclude=b&creativeType=image", query);

        // The second ad has no impressionId and is dropped, leaving one ad.
        AdsResponse ads = AdsResponse.parse(new RestClient.Response(200,
                "{\"ads\":[{\"impressionId\":\"i1\",\"adId\":\"a1\",\"rating\":4.5,\"reviews\":12},{\"adId\":\"a2\"}]}"));
        assertEquals(1, ads.ads.size());
        assertEquals(4.5f, ads.ads.get(0).getRating(), 0);
        assertEquals("a1", ads.ads.get(0).adIdFromInfo());
        // A 500 status gives null even though the body is valid JSON.
        assertNull(AdsResponse.parse(new RestClient.Response(500, "{\"ads\":[]}")));
    }

    @Test
    public void cancelStopsOnlyJobsOfThatTag() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final AtomicBoolean interrupted = new AtomicBoolean();
        final AtomicBoolean delayedRan = new AtomicBoolean();
        final CountDownLatch otherRan = new CountDownLatch(1);
        // execute starts job A at once, and it sleeps 5 s unless interrupted.
        JobScheduler.execute(new JobScheduler.Job("A", 0, "") {
            @Override
            public void run() {
                started.countDown();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    interrupted.set(true);
                }
            }
        });
        // Two delayed jobs, one under tag A and one under tag B, both due after 300 ms.
        JobScheduler.schedule(new JobScheduler.Job("A", 300, "") {
            @Override
            public void run() {
                delayedRan.set(true);
            }
        });
        JobScheduler.schedule(new JobScheduler.Job("B", 300, "") {
            @Override
            public void run() {
                otherRan.countDown();
            }
        });
        assertTrue(started.await(2, TimeUnit.SECONDS));
        // Cancelling tag A with true must interrupt the running A job and drop the delayed A job.
        JobScheduler.cancel("A", true);
        // B still runs after about 300 ms, when the delayed A job would also have been due.
        assertTrue(otherRan.await(2, TimeUnit.SECONDS));
        // The 100 ms pause gives a wrongly surviving A job time to set delayedRan before the
        // check.
        Thread.sleep(100);
        assertTrue(interrupted.get());
        assertFalse(delayedRan.get());
    }
}
