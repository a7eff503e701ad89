package host;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part for the bridges: starts an activity as UnityPlayer.currentActivity, starts the
 * stand-in servers of stubs/standin, then runs a calls file (-Dcalls=FILE), one call a line:
 * {@code some.Class.method("text", 3, true, null, {"k":"v"})}. Each call runs on the main thread,
 * then the main looper and background work settle; return values and Unity messages are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class UnityHost {

    static final String[] SERVERS = {"standin.PersonaServer", "standin.ObrorioServer"};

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
    public static void settle() throws InterruptedException {
        long quietUntil = System.currentTimeMillis() + Long.getLong("settle", 400);
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
