/*
 * Holds a backend reply's status and error strings and its HTTP code. Subclasses such as
 * PopupOffer reuse fillFromJson for the shared fields. fromResponse parses a JSON body, while an
 * error status keeps the raw body as the error text. isSuccess is the single 2xx check that
 * RestClient2 uses to decide what to report.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For internal use only.
 *
 * @internal
 */
class RestResponse {
    public String status;
    public String error;
    public int code;

    public RestResponse() {
    }

    public RestResponse(String status, String error, int code) {
        this.status = status;
        this.error = error;
        this.code = code;
    }

    /**
     * optString gives empty strings for absent keys, so both fields end up non-null for any
     * non-null object.
     */
    void fillFromJson(JSONObject object) {
        if (object != null) {
            try {
                status = object.optString("status");
                error = object.optString("error");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    static RestResponse fromResponse(RestClient.Response response) {
        // An empty body gives null even with an error status, so RestClient2 then reports nothing
        // for that call.
        if (response == null || TextUtils.isEmpty(response.getBody())) return null;

        // Error statuses skip JSON parsing, since their body may not be JSON.
        if (RestClient.Response.isError(response)) return fromErrorResponse(response);

        try {
            JSONObject jsonObject = new JSONObject(response.getBody());
            RestResponse rest = new RestResponse();
            rest.fillFromJson(jsonObject);
            rest.code = response.getStatusCode();
            return rest;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a null response the exception is caught and the result keeps code 0, which isSuccess
     * counts as a failure.
     */
    public static RestResponse fromErrorResponse(RestClient.Response response) {
        RestResponse rest = new RestResponse();

        try {
            rest.code = response.getStatusCode();
            rest.error = response.getBody();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rest;
    }

    /**
     * A 2xx status; a null response counts as not successful.
     */
    public static boolean isSuccess(RestResponse restResponse) {
        // For example, 204 passes and 304 fails; the status string is not consulted.
        return restResponse != null && restResponse.code >= 200 && restResponse.code < 300;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("error", error);
            json.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
