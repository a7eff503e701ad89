/*
 * A serializable description of one HTTP request: method, base URL, path, JSON body, query
 * parameters, headers and a tag that RestClient uses as its log tag. The caller fills it through
 * setters and the header builders. applyToConnection then copies the headers and method onto an
 * HttpURLConnection.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.model.UrlMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For internal use only.
 *
 * @internal
 */
public class RestRequest implements Serializable {
    private String baseUrl;
    private String url;
    private String method;
    private String jsonBody;
    private UrlMap<String, Object> urlParams;
    private Map<String, String> headers;
    /**
     * Used as the log tag for header logging until setTag replaces it.
     */
    private String tag = "Request";

    protected RestRequest() {
    }

    /**
     * Format arguments are substituted with String.format, so "/canView/%s" with "42" gives
     * "/canView/42". With no arguments the path is kept as given and any % in it is not
     * interpreted.
     */
    RestRequest(String method, String url, String... formatSymbols) {
        this.method = method;
        if (formatSymbols != null && formatSymbols.length > 0) {
            this.url = String.format(url, (Object[]) formatSymbols);
        } else {
            this.url = url;
        }
    }

    /**
     * The method is set only when non-empty, so otherwise the connection keeps HttpURLConnection's
     * default, GET. An invalid method throws ProtocolException to the caller.
     */
    final void applyToConnection(HttpURLConnection connection) throws ProtocolException {

        if (headers != null) {
            for (String headerName : headers.keySet()) {
                String headerValue = headers.get(headerName);
                connection.setRequestProperty(headerName, headerValue);
                // The session token is a credential, so it stays out of the log.
                Logger.logDebugTagged(tag, headerName + " : "
                        + ("Authorization".equals(headerName) ? "Bearer <hidden>" : headerValue));
            }
        }

        if (!TextUtils.isEmpty(method)) {
            connection.setRequestMethod(method);
        }
    }

    final void initHeaders() {
        // Same headers as buildHeaders but with no Authorization entry.
        buildHeaders(null);
    }

    /**
     * Replaces any earlier header map rather than adding to it. An empty or null token leaves out
     * Authorization.
     */
    final Map buildHeaders(String sessionToken) {
        headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("Accept", "application/json;");
        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put("Authorization", "Bearer " + sessionToken);
        }
        return headers;
    }

    /**
     * Never null: an empty parameter map is created on first use if none was set.
     */
    final String getQueryString() {
        return ensureUrlParams().toQueryParams();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    final String getUrl() {
        return url;
    }

    final void setUrl(String url) {
        this.url = url;
    }

    final String getMethod() {
        return method;
    }

    final String getJsonBody() {
        return jsonBody;
    }

    final void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    private final UrlMap<String, Object> ensureUrlParams() {
        if (urlParams == null) {
            urlParams = new UrlMap<>();
        }
        return urlParams;
    }

    /**
     * The map is stored as given, so later changes by the caller show up in the query string.
     */
    final void setUrlParams(UrlMap<String, Object> urlParams) {
        this.urlParams = urlParams;
    }

    @Override
    public String toString() {
        // org.json drops keys whose value is null, so unset fields are left out of the JSON.
        JSONObject json = new JSONObject();
        try {
            json.put("baseUrl", baseUrl);
            json.put("url", url);
            json.put("method", method);
            json.put("jsonBody", jsonBody);
            json.put("requestHeaders", headers);
            json.put("urlParamsMap", urlParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    public final String getTag() {
        return tag;
    }

    final void setTag(String tag) {
        this.tag = tag;
    }
}
