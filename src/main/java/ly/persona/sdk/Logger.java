package ly.persona.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Logcat output of the SDK. Debug and info lines appear only with console logging on; warnings,
 * errors and test-mode lines always do. With file logging on, every line that is written also
 * goes to personaly.log in the app's cache folder.
 */
final class Logger {

    private static final String TAG = "Personaly";

    private static volatile boolean consoleLogging;
    private static volatile boolean fileLogging;

    private Logger() {
    }

    static void setConsoleLogging(boolean enabled) {
        consoleLogging = enabled;
    }

    static void setFileLogging(boolean enabled) {
        fileLogging = enabled;
    }

    static void logDebug(String message) {
        logDebugTagged(TAG, message);
    }

    static void logDebugTagged(String tag, String message) {
        if (consoleLogging) write(Log.DEBUG, tag, message, null);
    }

    static void logInfo(String message) {
        logInfoTagged(TAG, message);
    }

    static void logInfoTagged(String tag, String message) {
        if (consoleLogging) write(Log.INFO, tag, message, null);
    }

    static void logWarning(String message) {
        write(Log.WARN, TAG, message, null);
    }

    static void logError(String message) {
        write(Log.ERROR, TAG, message, null);
    }

    static void logException(Throwable throwable) {
        logExceptionTagged(TAG, throwable);
    }

    static void logExceptionTagged(String tag, Throwable throwable) {
        write(Log.ERROR, tag, String.valueOf(throwable), throwable);
    }

    /**
     * Shown only while the server has put the app in test mode.
     */
    static void logTestMode(boolean testMode, String message) {
        if (testMode) write(Log.INFO, TAG + ":TEST_MODE", message, null);
    }

    private static void write(int priority, String tag, String message, Throwable throwable) {
        String line = throwable == null ? String.valueOf(message)
                : message + '\n' + Log.getStackTraceString(throwable);
        Log.println(priority, tag, line);
        if (fileLogging) {
            Context context = Personaly.getContext();
            if (context == null) return;
            synchronized (Logger.class) {
                try (Writer out = new FileWriter(new File(context.getCacheDir(), "personaly.log"), true)) {
                    out.write(System.currentTimeMillis() + " " + tag + " " + line + "\n");
                } catch (IOException ignored) {
                    // the log file is best effort
                }
            }
        }
    }
}
