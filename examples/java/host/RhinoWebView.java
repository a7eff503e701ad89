/*
 * Shadows WebView under Robolectric so page scripts run in Rhino. loadDataWithBaseURL, loadUrl
 * with a javascript: URL and evaluateJavascript each record the call through the parent shadow,
 * then post the script to the main looper, so nothing runs until the test idles that looper. Every
 * script of one view shares a single Rhino scope, built lazily on the first run with console and
 * the interface objects registered so far. Loading new HTML drops the scope so the page starts
 * with fresh globals. Script errors do not propagate; they go to the WebChromeClient as ERROR
 * console messages.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WebView's JavaScript engine, which Robolectric does not run: a shadow that runs
 * the scripts of loaded HTML, javascript: URLs and evaluateJavascript in Rhino, on the main looper
 * as a WebView would, with each added JavaScript interface's @JavascriptInterface methods and
 * console.log (handed to the WebChromeClient). Pages are not rendered.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

    /**
     * The match is non-greedy and uses DOTALL, so each block is found separately and may span
     * lines: "<script>a()</script><script>b()</script>" yields "a()" then "b()". Attributes are
     * skipped, so a script with only a src gives an empty body.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);

    /**
     * Posting here delays every script until the main looper is idled, matching a real WebView,
     * which runs scripts asynchronously.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered and free of duplicates; it is read only when a scope is built, so an
     * interface added after that shows up only after the next page load resets the scope.
     */
    private final Set<String> interfaceNames = new LinkedHashSet<>();
    /**
     * Null until the first script runs; shared by later scripts, so globals set by one
     * evaluateJavascript call are seen by the next.
     */
    private ScriptableObject scope;

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaceNames.add(name);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // The matcher is made now but iterated later inside the post; null data is treated as
        // empty, so no script runs.
        final Matcher scripts = SCRIPT.matcher(data == null ? "" : data);
        main.post(() -> {
            // Resetting here makes the first script of the new page rebuild globals, picking up
            // interfaces added up to now.
            scope = null;
            while (scripts.find()) {
                run(scripts.group(1));
            }
        });
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Other URLs are only recorded by the parent shadow; no script runs for them.
        if (url.startsWith("javascript:")) {
            main.post(() -> run(url.substring("javascript:".length())));
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        main.post(() -> {
            Object result = run(script);
            // A failed script, or one yielding Java null, reports "null"; otherwise Rhino's string
            // conversion applies, so a result of 3 arrives as "3" and undefined arrives as
            // "undefined".
            if (callback != null) callback.onReceiveValue(result == null ? "null" : Context.toString(result));
        });
    }

    /**
     * Enters a Rhino Context for the current thread; the exit in finally pairs with every enter,
     * including on error.
     */
    private Object run(String script) {
        Context cx = Context.enter();
        try {
            // Scripts are run by Rhino's interpreter instead of being compiled to JVM classes.
            cx.setInterpretedMode(true);
            if (scope == null) scope = globals(cx);
            return cx.evaluateString(scope, script, "page", 1, null);
        } catch (RuntimeException e) {
            console("Uncaught " + e.getMessage(), ConsoleMessage.MessageLevel.ERROR);
            return null;
        } finally {
            Context.exit();
        }
    }

    private ScriptableObject globals(Context cx) {
        ScriptableObject global = cx.initStandardObjects();
        NativeObject console = new NativeObject();
        // All five console methods log at LOG level whatever their name, and their arguments are
        // joined by single spaces: console.warn("a", 2) logs "a 2".
        for (String level : new String[]{"log", "info", "warn", "error", "debug"}) {
            console.put(level, console, new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    StringBuilder line = new StringBuilder();
                    for (Object arg : args) line.append(line.length() > 0 ? " " : "").append(Context.toString(arg));
                    console(line.toString(), ConsoleMessage.MessageLevel.LOG);
                    return Undefined.instance;
                }
            });
        }
        global.put("console", global, console);
        // A name whose target the parent shadow no longer returns gets no global.
        for (String name : interfaceNames) {
            Object target = getJavascriptInterface(name);
            if (target != null) global.put(name, global, bridge(target));
        }
        return global;
    }

    private void console(String message, ConsoleMessage.MessageLevel level) {
        // Without a chrome client, console output and script errors are dropped.
        if (getWebChromeClient() != null) {
            getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "page", 1, level));
        }
    }

    /** The interface object as a page sees it: its @JavascriptInterface methods only. */
    private static NativeObject bridge(final Object target) {
        NativeObject object = new NativeObject();
        // Only methods declared on the target's own class are looked at; annotated methods of a
        // superclass are not exposed.
        for (final Method method : target.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            // Lets the invoke below call methods that Java access rules would otherwise refuse,
            // such as those of a nested non-public class.
            method.setAccessible(true);
            // Overloads share one name, so the last annotated overload put here replaces the
            // earlier ones.
            object.put(method.getName(), object, new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Missing JS arguments become undefined; extra ones are ignored.
                        Object arg = i < args.length ? args[i] : Undefined.instance;
                        // int parameters take the JS number truncated (2.7 gives 2, undefined
                        // gives 0 via NaN), boolean parameters take JS truthiness, and every other
                        // parameter receives a string (3 becomes "3") or null for JS null.
                        if (types[i] == int.class) values[i] = (int) Context.toNumber(arg);
                        else if (types[i] == boolean.class) values[i] = Context.toBoolean(arg);
                        else values[i] = arg == null ? null : Context.toString(arg);
                    }
                    try {
                        Object result = method.invoke(target, values);
                        // Return values reach the page as strings (int 5 becomes "5"), and void or
                        // null results as undefined.
                        return result == null ? Undefined.instance : result.toString();
                    } catch (Exception e) {
                        // Failures, including an exception thrown by the method itself, leave as a
                        // RuntimeException that run() catches and reports as an Uncaught console
                        // error.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return object;
    }
}
