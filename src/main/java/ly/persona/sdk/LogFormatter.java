/*
 * Builds the JSON text of two kinds of error report. Each one starts from base, which stamps a
 * type tag, the app id and package name from Personaly.CONFIG, and the OS release and device from
 * Build.
 */
package ly.persona.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bodies of the /logError reports: a failed server answer, or an exception seen in the SDK.
 */
final class LogFormatter {

    private LogFormatter() {
    }

    static String buildBackendErrorLog(RestResponse response, RestRequest request) throws JSONException {
        JSONObject log = base("backend");
        // The request's and the response's toString output are parsed back into objects, so both
        // must be JSON text; otherwise a JSONException reaches the caller.
        log.put("request", new JSONObject(request.toString()));
        log.put("response", new JSONObject(response.toString()));
        return log.toString();
    }

    static String buildErrorLog(Throwable throwable, String message) throws JSONException {
        JSONObject log = base("exception");
        log.put("message", message);
        // String.valueOf turns a null throwable into "null", while getStackTraceString returns ""
        // for it.
        log.put("exception", String.valueOf(throwable));
        log.put("stackTrace", Log.getStackTraceString(throwable));
        return log.toString();
    }

    private static JSONObject base(String type) throws JSONException {
        JSONObject log = new JSONObject();
        log.put("type", type);
        log.put("appId", Personaly.CONFIG.getAppId());
        log.put("packageName", Personaly.CONFIG.getPackageName());
        log.put("os", "android " + Build.VERSION.RELEASE);
        log.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        return log;
    }
}
