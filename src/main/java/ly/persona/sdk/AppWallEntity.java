/*
 * Turns an app-wall server reply into an entity carrying htmlTag and impressionId plus the base
 * RestResponse fields, and builds small request parameter maps. Nested helpers read a URL's query
 * pairs and parse and check tracking information. Both parsers return null for a missing, empty or
 * malformed body instead of throwing.
 */
package ly.persona.sdk;

import android.net.Uri;
import android.text.TextUtils;

import ly.persona.sdk.model.UrlMap;

import org.json.JSONObject;

class AppWallEntity extends RestResponse {

    public String htmlTag;
    public String impressionId;

    static AppWallEntity parse(RestClient.Response baseResponse) {
        if (baseResponse == null || TextUtils.isEmpty(baseResponse.getBody())) {
            return null;
        }
        try {
            JSONObject body = new JSONObject(baseResponse.getBody());
            AppWallEntity response = new AppWallEntity();
            response.code = baseResponse.getStatusCode();
            // optString yields "" for a missing key, so absent fields become empty strings, not
            // null.
            response.htmlTag = body.optString("htmlTag");
            response.impressionId = body.optString("impressionId");
            // Runs after the app-wall fields are set, so the base class can read further fields
            // from the same JSON object.
            response.fillFromJson(body);
            return response;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    static UrlMap<String, Object> placementParams(String placementId) {
        UrlMap<String, Object> params = new UrlMap<>();
        params.put("placementId", placementId);
        return params;
    }

    static class UriInfo {
        /**
         * The query pairs of a URL, in order; empty for a URL without a query.
         */
        static UrlMap<String, Object> getQueryParams(String url) {
            UrlMap<String, Object> params = new UrlMap<>();
            Uri uri = Uri.parse(url);
            for (String name : uri.getQueryParameterNames()) {
                // Each value of a repeated name is put separately; for example, "?a=1&a=2" puts
                // "a" twice.
                for (String value : uri.getQueryParameters(name)) {
                    params.put(name, value);
                }
            }
            return params;
        }
    }

    static class TrackingInfo {
        public String campaignId;
        public String trackingUrl;

        public static TrackingInfo parse(String jsonBody) {
            if (TextUtils.isEmpty(jsonBody)) {
                return null;
            }
            try {
                JSONObject body = new JSONObject(jsonBody);
                TrackingInfo trackingInfo = new TrackingInfo();
                trackingInfo.campaignId = body.optString("campaignId");
                trackingInfo.trackingUrl = body.optString("trackingUrl");
                return trackingInfo;
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return null;
        }

        public static UrlMap<String, Object> campaignParams(String campaignId) {
            UrlMap<String, Object> params = new UrlMap<>();
            params.put("campaignId", campaignId);
            return params;
        }

        public static boolean isValid(TrackingInfo info) {
            // Because parse uses optString, a missing campaignId or trackingUrl arrives as "" and
            // fails this check.
            return info != null && !TextUtils.isEmpty(info.campaignId) && !TextUtils.isEmpty(info.trackingUrl);
        }

    }

}
