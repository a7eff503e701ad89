/*
 * Drives SDK init through UnityBridge and through Personaly.init against PersonaServer, and checks
 * the targeting values each sends. setUp clears the SDK's static state without initializing, gives
 * UnityPlayer a running activity, and empties the buffered Unity messages, so each test reads only
 * its own. Unity outcomes arrive as "object method payload" text lines, while app outcomes come
 * through InitCallback. The helpers find the requests a call made by taking the size of
 * PersonaServer.received before the call and scanning only the entries after that index.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ly.persona.sdk.model.PersonaError;
import standin.PersonaServer;

/** Init and user targeting, as a Unity game and an app call them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InitJobsTest {

    @Before
    public void setUp() throws Exception {
        PersonaServer.start();
        Hosting.newProcess();
        // The bridge calls are made with a live activity already set on UnityPlayer.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The result is thrown away. The call only drains earlier messages.
        Hosting.unityMessages();
    }

    @Test
    public void unityInitConfiguresOnceThenWarns() throws Exception {
        UnityBridge.init("Game", "demo-app", "{}");
        // ConfigureSuccess has an empty payload, so the line ends in a space and a newline.
        Hosting.await(() -> Hosting.unityMessages().contains("Game ConfigureSuccess \n"));
        assertTrue(UnityBridge.isInitialized());
        assertTrue(Personaly.isReady());
        assertTrue(PersonaServer.received().stream().anyMatch(r -> r.startsWith("POST /api/init {")));

        // A second init for the same game is refused with a ConfigureFailure whose JSON payload
        // carries code 101.
        UnityBridge.init("Game", "demo-app", "{}");
        Hosting.await(() -> Hosting.unityMessages().contains(
                "Game ConfigureFailure {\"errorCode\":101,\"errorMessage\":\"Advertise already has been initialized\"}"));
    }

    @Test
    public void initFailuresCarryTheirCodeAndAllowRetry() throws Exception {
        // An app id the server does not know fails with code 1 and leaves the SDK uninitialized.
        assertEquals(1, initFailure("unknown-app"));
        assertFalse(Personaly.isInitialized());
        // Retrying after a failure is accepted, and the SDK stays uninitialized.
        Personaly.init(RuntimeEnvironment.getApplication(), "unknown-app");
        Hosting.await(() -> !Personaly.isInitialized());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even the valid app id fails, this time with code 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(3, initFailure("demo-app"));
        assertFalse(Personaly.isInitialized());
    }

    @Test
    public void autoCachingPreloadsVideoPlacementsOnly() throws Exception {
        // Only requests made after this index are counted, so earlier tests' traffic is ignored.
        int before = PersonaServer.received().size();
        Personaly.setAutoCaching(true);
        Personaly.init(RuntimeEnvironment.getApplication(), "demo-app");
        String[] videos = {"video-1", "inter-1", "video-empty", "video-broken", "inter-2"};
        for (String id : videos) {
            // The "&" after the id keeps video-1 from being matched by some longer id that begins
            // with it.
            Hosting.await(() -> campaignRequests(before).toString().contains("placementId=" + id + "&"));
        }
        // The wall and native placements must get no campaigns request.
        assertFalse(campaignRequests(before).toString().matches(".*placementId=(wall|native)-1.*"));
        for (String id : videos) {
            // Waiting until every load has ended keeps them from finishing during a later test.
            Hosting.await(() -> !CampaignAd.get(id).isLoading());
        }
    }

    @Test
    public void targetingReachesInitAndUserIdStaysAcrossRuns() throws Exception {
        UnityBridge.setAutoCaching(false);
        // Targeting is set before init. Age is given as the string "33" and must reach the init
        // body as the number 33.
        UnityBridge.setConfig("{\"dateOfBirth\":\"1990/01/15\",\"gender\":\"female\",\"age\":\"33\"}");
        JSONObject first = initBody(() -> UnityBridge.init("Game", "demo-app", null),
                () -> Hosting.unityMessages().contains("ConfigureSuccess"));
        assertEquals("1990/01/15", first.getString("dateOfBirth"));
        assertEquals("female", first.getString("gender"));
        assertEquals(33, first.getInt("age"));
        assertEquals("demo-app", first.getString("appId"));
        // No user id was set, so the SDK must have generated a non-empty one.
        assertNotEquals("", first.getString("userId"));

        // newProcess clears the cached user values but keeps preferences. The second run must
        // therefore reuse the stored user id, while gender is not carried over.
        Hosting.newProcess();
        JSONObject second = appInitBody();
        assertEquals(first.getString("userId"), second.getString("userId"));
        assertFalse(second.has("gender"));

        Hosting.newProcess();
        // The month argument is zero-based: 11 gives "12" in the output, so 2001, 11, 24 becomes
        // "2001/12/24".
        Personaly.CONFIG.setUserId("player-7").setDateOfBirth(2001, 11, 24);
        JSONObject third = appInitBody();
        assertEquals("player-7", third.getString("userId"));
        assertEquals("2001/12/24", third.getString("dateOfBirth"));
    }

    /**
     * Returns the integer code of the PersonaError passed to onFailure. A failure of another type
     * makes the cast throw.
     */
    private static int initFailure(String appId) throws Exception {
        final Throwable[] failure = new Throwable[1];
        Personaly.init(RuntimeEnvironment.getApplication(), appId, new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable throwable) {
                failure[0] = throwable;
            }
        });
        Hosting.await(() -> failure[0] != null);
        return ((PersonaError) failure[0]).getErrorCode();
    }

    /**
     * App-side init whose success is seen through the callback setting ready[0].
     */
    private static JSONObject appInitBody() throws Exception {
        final boolean[] ready = new boolean[1];
        return initBody(() -> Personaly.init(RuntimeEnvironment.getApplication(), "demo-app", new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
                ready[0] = true;
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        }), () -> ready[0]);
    }

    /** The body of the init request that the call made, once the SDK reported success. */
    private static JSONObject initBody(Runnable init, Callable<Boolean> succeeded) throws Exception {
        // Marks where this call's requests begin in the server log.
        int before = PersonaServer.received().size();
        init.run();
        Hosting.await(succeeded);
        // Success alone is not enough: the SDK must also report that it is ready.
        assertTrue(Personaly.isReady());
        for (String request : PersonaServer.received().subList(before, PersonaServer.received().size())) {
            // "POST /api/init " is 15 characters long, so substring(15) leaves just the JSON body.
            if (request.startsWith("POST /api/init ")) return new JSONObject(request.substring(15));
        }
        throw new AssertionError("no init request");
    }

    /**
     * Copies the campaigns requests recorded from index from onwards, in the order they arrived.
     */
    private static List<String> campaignRequests(int from) {
        List<String> found = new ArrayList<>();
        List<String> all = PersonaServer.received();
        for (String request : all.subList(from, all.size())) {
            if (request.startsWith("GET /api/campaigns?")) found.add(request);
        }
        return found;
    }
}
