/*
 * Checks that DeferredViewManager queues ViewManager and Callbacks calls made before it has a
 * delegate, then replays them once in call order when setDelegate is called. After that, calls go
 * straight through. Recorder logs each call it receives as text, so the tests compare lists of
 * strings.
 */
package com.obrorio.android.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obrorio.android.core.ViewManager;
import com.obrorio.android.hyprmx.HyprMXActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.persona.sdk.AdResponse.Campaign;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredViewsTest {

    /** The delegate: writes down each call. */
    static final class Recorder implements ViewManager, ViewManager.Callbacks {
        /**
         * One list for both interfaces, so manager calls and callback calls are interleaved in the
         * order they arrived.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Returns itself, so callback calls land in the same log.
         */
        public Callbacks getCallbacks() { return this; }
        public void attachActivity(Activity activity) { calls.add("attachActivity " + activity.getClass().getSimpleName()); }
        public void addListener(Listener listener) { calls.add("addListener"); }
        public void setBindListener(BindListener listener) { calls.add("setBindListener"); }
        public void registerClass(Class clazz) { calls.add("registerClass " + clazz.getSimpleName()); }
        public void handleJson(JSONObject json) { calls.add("handleJson " + json); }
        public void removeListener(Listener listener) { calls.add("removeListener"); }
        public void track(String url) { calls.add("track " + url); }
        public void handleCampaign(String id, Campaign campaign) { calls.add("handleCampaign " + id); }
        public void trackPair(String first, String second, boolean flag) { calls.add("trackPair " + first + " " + second + " " + flag); }
        public void cancel(String id) { calls.add("cancel " + id); }
        public void invokeCallback(String id) { calls.add("invokeCallback " + id); }
    }

    @Test
    public void hyprMXActivityReachesTheDelegateOnceOneIsSet() {
        DeferredViewManager views = DeferredViewManager.getInstance();
        // The shared instance may hold a delegate from earlier in the process. Clearing it makes
        // the activity's calls queue instead.
        views.delegate = null;
        // The activity is run through setup and destroy before any delegate exists.
        Robolectric.buildActivity(HyprMXActivity.class).setup().pause().stop().destroy();
        Recorder recorder = new Recorder();
        // Setting the delegate replays the queued calls, registerClass before attachActivity.
        views.setDelegate(recorder);
        // replayed after whatever the process queued before
        List<String> last = recorder.calls.subList(recorder.calls.size() - 2, recorder.calls.size());
        assertEquals(Arrays.asList("registerClass HyprMXActivity", "attachActivity HyprMXActivity"), last);
        recorder.calls.clear();
        Robolectric.buildActivity(HyprMXActivity.class).setup();
        // With a delegate set, a new HyprMXActivity's setup reaches it as a single registerClass
        // call.
        assertEquals(Arrays.asList("registerClass HyprMXActivity"), recorder.calls);
    }

    @Test
    public void queuedCallsReplayOnceInTheOrderMade() {
        // A new instance, not the shared one, so its queue starts empty.
        DeferredViewManager views = new DeferredViewManager();
        ViewManager.Listener listener = new ViewManager.Listener() {
        };
        views.attachActivity(Robolectric.buildActivity(Activity.class).get());
        // Callback calls and manager calls alternate, to show that one queue keeps their relative
        // order.
        views.getCallbacks().track("a");
        views.addListener(listener);
        views.getCallbacks().trackPair("b", "c", true);
        views.registerClass(String.class);
        views.getCallbacks().handleCampaign("d", null);
        views.handleJson(new JSONObject());
        views.getCallbacks().cancel("e");
        // A null bind listener is still queued and replayed.
        views.setBindListener(null);
        views.getCallbacks().invokeCallback("f");
        views.removeListener(listener);
        Recorder recorder = new Recorder();
        views.setDelegate(recorder);
        // Made after the delegate is set, so it goes straight to the recorder.
        views.getCallbacks().track("g");
        // Setting the same delegate again replays nothing, because the queue was emptied by the
        // first replay.
        views.setDelegate(recorder);
        assertEquals(Arrays.asList("attachActivity Activity", "track a", "addListener", "trackPair b c true",
                "registerClass String", "handleCampaign d", "handleJson {}", "cancel e", "setBindListener",
                "invokeCallback f", "removeListener", "track g"), recorder.calls);
    }
}
