/*
 * Writes tagged messages to the Android log behind one level threshold shared by every logger, so
 * a config applied through applyConfig changes output for all of them at once. A lazily created
 * root logger hands out children, each with its own tag, and keeps them only through weak
 * references that applyConfig prunes. Messages below the threshold are dropped. Debug output also
 * needs the debug logger class to be loadable. Messages over 4000 characters are split into
 * numbered chunks.
 */
package com.obrorio.android.logging;

import android.util.Log;

import com.obrorio.android.configuration.JsonMerger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Logger {
    /**
     * Android priority constants rise from VERBOSE to ERROR, so with the default WARN only warn
     * and error messages pass the check in log.
     */
    private static volatile int level = Log.WARN;

    private static Logger root;
    private static boolean debugAvailable;

    private LinkedList children = new LinkedList();
    private String tag;

    private Logger(String tag) {
        this.setTag(tag);
    }

    public static Logger root() {
        // The first call also probes for the debug logger class; if it cannot be loaded,
        // debugAvailable stays false and debug never prints.
        if (root == null) {
            root = new Logger("root");
            try {
                Class.forName("com.obrorio.android.debuglogger.DebugLevelLogger");
                root.debug("Debug level logging is available");
                debugAvailable = true;
            } catch (ClassNotFoundException ignored) {}
        }
        return root;
    }

    public static void applyConfig(LoggerConfig config) {
        // Prunes cleared children before swapping the threshold; only the root's list is pruned.
        Logger.root().purgeReferences();
        level = config.getLevel();
    }

    private void log(String message, int level) {
        if (Logger.level <= level) {
            final int LOGGER_SUCKS_CATENATION_LEN = 4000;
            if (message.length() > LOGGER_SUCKS_CATENATION_LEN) {
                // Long messages are printed in numbered chunks of
                // LOGGER_SUCKS_CATENATION_LEN characters each.
                int n = message.length() / LOGGER_SUCKS_CATENATION_LEN;
                // Example: a 9000-character message gives n = 2, so three chunks cover characters
                // 0-3999, 4000-7999 and 8000-8999, the last taken to the end of the string.
                for (int i=0; i<=n; i++) {
                    int end = (i + 1) * LOGGER_SUCKS_CATENATION_LEN;
                    String prefix = "chunk " + (i + 1) + " of " + (n + 1) + ": ";
                    if (end >= message.length()) {
                        println(prefix + message.substring(i * LOGGER_SUCKS_CATENATION_LEN), level);
                    } else {
                        println(prefix + message.substring(i * LOGGER_SUCKS_CATENATION_LEN, end), level);
                    }
                }
            } else {
                println(message, level);
            }
        }
    }

    private synchronized void purgeReferences() {
        final Iterator iter = this.children.iterator();
        while (iter.hasNext()) {
            if (((WeakReference) iter.next()).get() == null) {
                iter.remove();
            }
        }
    }

    private void println(String message, int level) {
        // A null message is printed as the text null.
        Log.println(level, tag, message == null ? "null" : message);
    }

    private boolean isDebugEnabled() {
        return Logger.level <= Log.DEBUG;
    }

    private int getLevel() {
        return Logger.level;
    }

    public final synchronized Logger child(Class clazz) {
        return this.createChild(clazz.getSimpleName());
    }

    public final synchronized Logger child(Object obj) {
        return this.createChild(obj.getClass().getSimpleName());
    }

    public final void setTag(String tag) {
        this.tag = "Acme." + tag;
    }

    public final void logValue(String label, Object object) {
        if (Logger.level <= Log.VERBOSE) {
            // Byte arrays become text through the platform default charset, and JSON values are
            // rendered through JsonMerger rather than their own toString.
            String value = object == null ? "null"
                    : (object instanceof byte[]) ? new String((byte[]) object)
                    : (object instanceof JsonMerger) ? ((JsonMerger) object).serialize()
                    : (object instanceof JSONObject || object instanceof JSONArray) ? JsonMerger.stringify(object)
                    : object.toString();
            this.verbose("..." + label + "=" + value);
        }
    }

    /**
     * Goes out at debug level, so it prints only when debug logging is available and the threshold
     * is DEBUG or lower; a long trace is chunked by log.
     */
    public final void logStackTrace(Throwable exception) {
        this.debug("An exception occurred");
        String trace = "";
        for (StackTraceElement elem : exception.getStackTrace()) {
            trace += elem.toString() + "\n";
        }
        this.debug(trace);
    }

    public final void info(String message) {
        this.log(message, Log.INFO);
    }

    public final void logException(Throwable exception) {
        // Goes straight to Log.e with the throwable, skipping both the threshold and the chunking
        // in log.
        Log.e(tag, exception.getMessage(), exception);
    }

    public final void warn(String message) {
        this.log(message, Log.WARN);
    }

    public final void error(String message) {
        this.log(message, Log.ERROR);
    }

    public final void debug(String message) {
        if (debugAvailable) {
            this.log(message, Log.DEBUG);
        }
    }

    public final void verbose(String message) {
        this.log(message, Log.VERBOSE);
    }

    public final synchronized Logger createChild(String tag) {
        final Logger child = new Logger(tag);
        // Children are held weakly so this list does not keep them alive; cleared references are
        // removed by purgeReferences.
        if (children != null) {
            children.add(new WeakReference(child));
        }
        return child;
    }
}
