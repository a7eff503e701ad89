/*
 * Parses the popup-offer endpoint's JSON into a tracking URL, an impression id, the shared status
 * and error fields, and an Offer2. The Offer2 flattens the "offer" object into a list of key/value
 * pairs. isValidOffer accepts a parse result only if that list has at least one pair.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import ly.persona.sdk.util.CollectionUtils;

import org.json.JSONObject;

/**
 * For internal use only.
 *
 * @internal
 */
class PopupOffer extends RestResponse {
    public String trackingUrl;
    public String impressionId;
    public Offer2 offer;

    static PopupOffer parsePopupOffer(RestClient.Response response) {
        // Returns null for a missing response or empty body. Any parse failure below also yields
        // null instead of throwing.
        if(response == null || TextUtils.isEmpty(response.getBody())) return null;

        try {
            JSONObject object = new JSONObject(response.getBody());
            PopupOffer rest = new PopupOffer();
            rest.code = response.getStatusCode();
            // optString gives an empty string for absent keys, so these fields are never null
            // after a successful parse.
            rest.trackingUrl = object.optString("trackingUrl");
            rest.impressionId = object.optString("impressionId");
            rest.fillFromJson(object);

            // Without an "offer" key the field stays null, which isValidOffer rejects.
            if (object.has("offer")) {
                rest.offer = Offer2.fromJson(object.getJSONObject("offer"));
            }

            return rest;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isValidOffer(PopupOffer popupOffer) {
        return popupOffer != null && popupOffer.offer != null &&
                CollectionUtils.isNotEmpty(popupOffer.offer.items);
    }

    public static class Offer2 {
        public List<KeyValue> items = new ArrayList<>();

        private String id;
        private String targetUrl;

        /**
         * Calling getId here fixes a random UUID at construction, and later calls return the same
         * value.
         */
        public Offer2() {
            //assign id on create:
            getId();
        }

        public String getId() {
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }

            return id;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public void setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
        }

        /**
         * Each key with a non-empty name becomes one KeyValue, in the JSON object's key order. An
         * exception from getString propagates, and in parsePopupOffer it turns the whole result
         * into null.
         */
        public static Offer2 fromJson(JSONObject object) throws Throwable{
            if (object == null) return null;
            Offer2 offer = new Offer2();
            Iterator<String> iterator= object.keys();
            while (iterator.hasNext())
            {
                String key =iterator.next();
                String value = object.getString(key);

                if(!TextUtils.isEmpty(key)) {
                    offer.items.add(new KeyValue(key, value));
                }
            }
            return offer;
        }

    }

    static class KeyValue {
        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public String value;
    }
}
