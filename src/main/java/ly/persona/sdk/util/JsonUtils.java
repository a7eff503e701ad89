package ly.persona.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Every element is read as a string; JSON null elements are skipped.
     */
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) list.add(array.optString(i));
            }
        }
        return list;
    }

    /**
     * Returns a new mutable map; values are read as strings, JSON null becomes null.
     */
    public static Map<String, String> toStringMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.isNull(key) ? null : object.optString(key));
            }
        }
        return map;
    }
}
