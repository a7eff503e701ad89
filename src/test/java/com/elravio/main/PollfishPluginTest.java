/*
 * Robolectric tests call the PollfishPlugin entry points the way Unity would. The PollFish class
 * is steered through setSurvey, completeSurvey, rejectSurvey and userNotEligible, and read back
 * through getParams and getAttributes. Unity messages are captured by sending System.out into a
 * buffer. Each test then looks for the printed "UnitySendMessage object method args" lines. setUp
 * resets the static receiver name and the survey state, because both are static and would
 * otherwise carry over between tests.
 */
package com.elravio.main;

import android.app.Activity;

import com.pollfish.constants.Position;
import com.pollfish.main.PollFish;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PollfishPluginTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        // setup() creates, starts and resumes the activity before it is placed in
        // UnityPlayer.currentActivity for the plugin calls.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // gameObj is private and static, so reflection resets it to an empty name. Without this, a
        // receiver set by an earlier test would leak in, and
        // receiverNameKeptOnNullAndEmptyUntilSet relies on the empty name.
        Field gameObj = PollfishPlugin.class.getDeclaredField("gameObj");
        gameObj.setAccessible(true);
        gameObj.set(null, "");
        // By default no survey is offered; tests that need one call setSurvey themselves.
        PollFish.setSurvey(false, 0);
        stdout = System.out;
        // Autoflush pushes each println into out straight away; tearDown restores the real stream.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private String messages() {
        return out.toString();
    }

    private static void initDebug(HashMap<String, String> properties) {
        // Position 3, padding 8, request UUID "uuid", then two flags; the tests read the first
        // true back as releaseMode false and the second as customMode true.
        PollfishPlugin.init("key", 3, 8, "uuid", true, true, properties);
    }

    @Test
    public void initReceivesSurveyAndHandsParamsToSdk() {
        PollfishPlugin.setEventObjectPollfish("Receiver");
        PollFish.setSurvey(true, 120);
        initDebug(null);
        // The "true,120" suffix repeats the two values given to setSurvey.
        assertTrue(messages().contains("UnitySendMessage Receiver surveyReceived true,120"));
        PollFish.Params params = PollFish.getParams();
        assertEquals("key", params.apiKey);
        // Position index 3 is read back as BOTTOM_RIGHT.
        assertEquals(Position.BOTTOM_RIGHT, params.position);
        assertEquals(8, params.padding);
        assertEquals("uuid", params.requestUUID);
        assertFalse(params.releaseMode);
        assertTrue(params.customMode);
        assertTrue(PollfishPlugin.isPollfishPresent());
    }

    @Test
    public void releaseModeReportsNotAvailable() {
        PollfishPlugin.setEventObjectPollfish("Receiver");
        // setUp left no survey, and release mode is on here, so init is expected to report
        // surveyNotAvailable.
        PollfishPlugin.init("key", 0, 0, null, false, false, null);
        assertTrue(messages().contains("UnitySendMessage Receiver surveyNotAvailable"));
        assertFalse(PollfishPlugin.isPollfishPresent());
    }

    @Test
    public void receiverNameKeptOnNullAndEmptyUntilSet() {
        initDebug(null);
        // The double space is the empty receiver name left by setUp.
        assertTrue(messages().contains("UnitySendMessage  surveyReceived"));
        PollfishPlugin.setEventObjectPollfish("First");
        // Null does not replace the stored name, so the next message still goes to First.
        PollfishPlugin.setEventObjectPollfish(null);
        PollfishPlugin.show();
        assertTrue(messages().contains("UnitySendMessage First surveyOpened"));
    }

    @Test
    public void panelShowHideAndShouldQuit() {
        PollfishPlugin.setEventObjectPollfish("Receiver");
        initDebug(null);
        // shouldQuit is true while no panel is open and false between show and hide.
        assertTrue(PollfishPlugin.shouldQuit());
        PollfishPlugin.show();
        assertFalse(PollfishPlugin.shouldQuit());
        PollfishPlugin.hide();
        assertTrue(PollfishPlugin.shouldQuit());
        assertTrue(messages().contains("Receiver surveyOpened"));
        assertTrue(messages().contains("Receiver surveyClosed"));
    }

    @Test
    public void panelOutcomesReachUnity() {
        PollfishPlugin.setEventObjectPollfish("Receiver");
        PollFish.setSurvey(false, 45);
        initDebug(null);
        PollfishPlugin.show();
        PollFish.completeSurvey();
        // After completion the survey no longer counts as present; init is called again before
        // each of the next two outcomes to get a fresh panel.
        assertTrue(messages().contains("Receiver surveyCompleted false,45"));
        assertFalse(PollfishPlugin.isPollfishPresent());
        initDebug(null);
        PollfishPlugin.show();
        PollFish.rejectSurvey();
        assertTrue(messages().contains("Receiver userRejectedSurvey"));
        initDebug(null);
        PollfishPlugin.show();
        PollFish.userNotEligible();
        assertTrue(messages().contains("Receiver userNotEligible"));
    }

    @Test
    public void attributesReachSdk() {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("level", "7");
        PollfishPlugin.setAttributes(attributes);
        assertEquals("7", PollFish.getAttributes().get("level"));
    }

    @Test
    public void blankUuidAndUserPropertiesFiltered() {
        HashMap<String, String> properties = new HashMap<>();
        // The null key is dropped and a UUID of spaces becomes null, leaving one property.
        properties.put(null, "dropped");
        properties.put("gender", "female");
        PollfishPlugin.init("key", 0, 0, "   ", true, false, properties);
        PollFish.Params params = PollFish.getParams();
        assertNull(params.requestUUID);
        assertEquals(1, params.userProperties.size());
        assertEquals("female", params.userProperties.get("gender"));

        PollfishPlugin.init("key", 0, 0, null, true, false, new HashMap<String, String>());
        // An empty property map reaches the SDK as null, not as an empty map.
        assertNull(PollFish.getParams().userProperties);
    }
}
