package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.Field;

/**
 * The /init exchange: the body built from Personaly.CONFIG, and the session the server answers
 * with (token, test mode and the app's placements).
 */
final class Initialization extends RestResponse {

    String token;
    boolean testMode;
    List<Placement> placements;

    static final class Placement {
        String id;
        /** One of the AdUnitType values. */
        String type;
    }

    /**
     * Keys whose value is not set (date of birth, age, gender) are left out.
     */
    static String buildInitBody() throws JSONException {
        Config config = Personaly.CONFIG;
        JSONObject body = new JSONObject();
        body.put(Field.APP_ID, config.getAppId());
        body.put(Field.USER_ID, config.getUserId());
        body.put(Field.DATE_OF_BIRTH, config.getDateOfBirth());
        body.put(Field.AGE, config.getAge());
        body.put(Field.GENDER, config.getGender());
        body.put("advertisingId", config.getAdvertisingId());
        body.put("packageName", config.getPackageName());
        body.put("appVersion", config.getAppVersion());
        body.put("codeVersion", config.getCodeVersion());
        body.put("screenWidth", config.getScreenW());
        body.put("screenHeight", config.getScreenH());
        return body.toString();
    }

    /**
     * Null for no answer or a body that is not JSON. An error status gives a result without a
     * token, its body kept as the error.
     */
    static Initialization parse(RestClient.Response response) {
        if (response == null || TextUtils.isEmpty(response.getBody())) return null;
        Initialization init = new Initialization();
        init.code = response.getStatusCode();
        if (RestClient.Response.isError(response)) {
            init.error = response.getBody();
            return init;
        }
        try {
            JSONObject json = new JSONObject(response.getBody());
            init.fillFromJson(json);
            init.token = json.optString("token", null);
            init.testMode = json.optBoolean("testMode");
            init.placements = new ArrayList<>();
            JSONArray items = json.optJSONArray("placements");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                Placement placement = new Placement();
                placement.id = item.optString("id");
                placement.type = item.optString("type");
                init.placements.add(placement);
            }
            return init;
        } catch (JSONException e) {
            Logger.logException(e);
            return null;
        }
    }
}
