package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part for the bridges: starts an activity as UnityPlayer.currentActivity, starts the
 * stand-in servers of stubs/standin, then runs a calls file (-Dcalls=FILE), one call a line:
 * {@code some.Class.method("text", 3, true, null, {"k":"v"})} (an object goes to a Map or a
 * JSONObject parameter). Each call runs on the main thread,
 * then the main looper and background work settle; return values and Unity messages are printed.
 * Activities that the SDKs start are created, and destroyed once they finish, as Android would;
 * {@code host.UnityHost.page("name"[, "arg"])} plays the top activity's page calling its
 * JavaScript interface, and {@code host.UnityHost.back()} presses back on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class UnityHost {

    static final String[] SERVERS = {"standin.PersonaServer", "standin.ObrorioServer"};
    static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    /** What the SDKs started last (an activity's name, or an intent's action and data), until a look at it. */
    static String lastStarted;

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String server : SERVERS) {
            try {
                System.out.println("server " + server + " " + Class.forName(server).getMethod("start").invoke(null));
            } catch (ClassNotFoundException absent) {
                // that part's stand-in is not in the tree
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                System.out.println("-> " + call(line));
            } catch (Throwable e) {
                System.out.println("!! " + e);
            }
            settle();
        }
    }

    /** Runs one call line and returns what the method returned. */
    public static Object call(String line) throws Exception {
        int open = line.indexOf('(');
        String target = line.substring(0, open).trim();
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        JSONArray args = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != args.length()) continue;
            Object[] values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                values[i] = convert(args.get(i), params[i]);
            }
            return method.invoke(null, values);
        }
        throw new NoSuchMethodException(line);
    }

    static Object convert(Object value, Class<?> to) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject && to == JSONObject.class) return value;
        if (value instanceof JSONObject) {
            HashMap<String, String> map = new HashMap<>();
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.isNull(key) ? null : json.getString(key));
            }
            return map;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (to == int.class || to == Integer.class) return n.intValue();
            if (to == long.class || to == Long.class) return n.longValue();
            if (to == float.class || to == Float.class) return n.floatValue();
            if (to == double.class || to == Double.class) return n.doubleValue();
            if (to == String.class) return String.valueOf(n);
        }
        return value;
    }

    /** Lets the paused main looper and the background threads finish what a call started. */
    public static void settle() throws Exception {
        long quietUntil = System.currentTimeMillis() + Long.getLong("settle", 400);
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            runActivities();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the activities started since the last look and destroys those that finished. */
    static void runActivities() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("intent " + intent.getAction() + " " + intent.getData());
                lastStarted = intent.getAction() + " " + intent.getDataString();
                continue;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("activity " + type.getSimpleName() + " started");
            lastStarted = type.getSimpleName();
            launched.add(Robolectric.buildActivity(type, intent).setup());
        }
        for (Iterator<ActivityController<? extends Activity>> it = launched.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                it.remove();
                controller.pause().stop().destroy();
                System.out.println("activity " + controller.get().getClass().getSimpleName() + " finished");
            }
        }
    }

    /** The top activity's page calls a method of its JavaScript interface. */
    private static Object pageCall(String name, String[] args) throws Exception {
        Activity top = launched.get(launched.size() - 1).get();
        for (Class<?> type = top.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                        && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(top, (Object[]) args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object page(String name) throws Exception {
        return pageCall(name, new String[0]);
    }

    public static Object page(String name, String arg) throws Exception {
        return pageCall(name, new String[]{arg});
    }

    public static void back() {
        launched.get(launched.size() - 1).get().onBackPressed();
    }
}
