package ly.persona.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrorio.android.OfferHosting;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the tests share: a fresh SDK process state, waiting for background work, Unity's output. */
final class Hosting {

    /** As after a process start: no SDK instance, session, ads or cached user values (prefs stay). */
    static void newProcess() throws Exception {
        set(Personaly.class, null, "instance", null);
        set(PersonaManager.class, null, "instance", null);
        for (String field : new String[]{"userId", "age", "dateOfBirth", "gender"}) {
            set(Config.class, Personaly.CONFIG, field, null);
        }
        String[][] registries = {{"CampaignAd", "campaignsById"}, {"CampaignCache", "globalCache"},
                {"AppWallAd", "appWallsById"}, {"OfferWallAd", "adCache"}, {"PopupOfferAd", "popupOfferCache"},
                {"NativeAd", "adRegistry"}};
        for (String[] registry : registries) {
            Field field = Class.forName("ly.persona.sdk." + registry[0]).getDeclaredField(registry[1]);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
        set(CampaignAlarmReceiver.class, null, "timerRunning", false);
        set(CampaignAlarmReceiver.class, null, "requestCount", 0);
        Personaly.setAutoCaching(false);
    }

    /** A new process in which the app has initialized the SDK for the stand-in's demo app. */
    static void initializedProcess() throws Exception {
        newProcess();
        final boolean[] ready = new boolean[1];
        Personaly.init(RuntimeEnvironment.getApplication(), "demo-app", new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
                ready[0] = true;
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
        await(() -> ready[0]);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Unity messages printed since the last call, one "go method message" a line. */
    static String unityMessages() {
        return OfferHosting.unityMessages();
    }
}
