package ly.persona.sdk;

import java.util.List;

import ly.persona.sdk.model.Field;
import ly.persona.sdk.model.UrlMap;

/**
 * Query of an ad request: connection type, placement, how many ads, and the ids to leave out
 * (one "exclude" pair each).
 */
class AdRequestParams {

    private final String connectionType;
    private final String campaignKey;
    private final int limit;
    private final List<String> exclude;

    AdRequestParams(String connectionType, String campaignKey, int limit, List<String> exclude) {
        this.connectionType = connectionType;
        this.campaignKey = campaignKey;
        this.limit = limit;
        this.exclude = exclude;
    }

    UrlMap<String, Object> toUrlMap() {
        UrlMap<String, Object> map = new UrlMap<>();
        map.put("connectionType", connectionType);
        map.put(Field.PLACEMENT_ID, campaignKey);
        map.put("numOfAds", limit);
        if (exclude != null) {
            for (String id : exclude) {
                map.put("exclude", id);
            }
        }
        return map;
    }
}
