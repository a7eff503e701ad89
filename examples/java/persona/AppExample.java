/*
 * Calls the persona SDK as an app would, against a local server started first. Targeting values
 * are set on Personaly.CONFIG, then init runs; its success callback creates a NativeAdView as the
 * activity's content and loads a native ad. The listener populates the view with the first data
 * set, prints the populated fields, then fires the view tree's global layout. The test thread
 * meanwhile pumps the main looper until a callback sets done or 15 seconds pass.
 */
package persona;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ly.persona.sdk.NativeAd;
import ly.persona.sdk.NativeAdView;
import ly.persona.sdk.Personaly;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.NativeDataSet;
import standin.PersonaServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app-side API as an app calls it, against the stand-in server: init with its callback, then a
 * native ad loaded and populated into a NativeAdView. Run: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    /**
     * Set by whichever callback ends the run and read by the waiting loop; volatile so a write
     * from another thread is seen.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        System.out.println("server " + PersonaServer.start());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Targeting is set before init so it is in place before any request is made.
        Personaly.CONFIG.setGender("female").setAge(30);
        Personaly.init(activity, "demo-app", new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
                System.out.println("init: success");
                loadNative(activity);
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println("init: failure " + throwable);
                // An init failure ends the wait without any ad being loaded.
                done = true;
            }
        });
        // Each pass runs posted main-thread work, then sleeps 20 ms so background threads such as
        // network calls can progress; reaching the 15000 ms limit just ends the test without
        // failing it.
        for (long end = System.currentTimeMillis() + 15000; !done && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void loadNative(final Activity activity) {
        final NativeAdView view = new NativeAdView(activity);
        activity.setContentView(view);
        NativeAd.get("native-1").setCreativeType("image").setListener(new NativeAdListener() {
            @Override
            public void onNativeDataSetLoaded(List<NativeDataSet> sets) {
                // Only the first data set is used; an empty list would throw
                // IndexOutOfBoundsException here.
                NativeAd.populateNativeAdLayout(view, sets.get(0));
            }

            @Override
            public void onNativeAdLayoutPopulated(ly.persona.sdk.NativeAdLayout layout) {
                System.out.println("native ad: " + view.getTitleTextView().getText() + " by "
                        + view.getAppDeveloperTextView().getText() + ", " + view.getRatingBar().getRating()
                        + " stars, " + view.getReviewsTextView().getText() + ", button \""
                        + ((android.widget.TextView) view.getCallToActionView()).getText() + "\"");
                // Fires the global-layout listeners by hand, as a real layout pass would; the run
                // then waits for onImpressionStarted or onAdFailed to set done.
                view.getViewTreeObserver().dispatchOnGlobalLayout();
            }

            @Override
            public void onImpressionStarted() {
                System.out.println("impression started");
                done = true;
            }

            @Override
            public void onAdFailed(Throwable error) {
                System.out.println("native ad failed: " + error);
                done = true;
            }
        }).load();
    }
}
