/*
 * Read-only view over the offer JSON held by BaseConfig. It maps fixed keys to typed getters with
 * defaults. URL getters replace the encoded vic placeholder with a caller-supplied value.
 * isComplete, and isValid through it, requires every key in keys except cd_text when the countdown
 * is off. getInt accepts a value stored either as a number or as a numeric string.
 */
package com.obrorio.android.video;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.util.Utils;

import org.json.JSONObject;

public final class VideoConfig extends BaseConfig {

    private static final String[] noKeys = null;

    private static final String dlUrlKey = "dl_url";
    private static final String completionTimeKey = "completion_time";
    private static final String exitDelayKey = "exit_delay";
    private static final String ckUrlKey = "ck_url";
    private static final String cnUrlKey = "cn_url";
    private static final String ecSlcbKey = "ec_slcb";
    private static final String ecToKey = "ec_to";
    private static final String ecUrlKey = "ec_url";
    private static final String ecCkUrlKey = "ec_ck_url";
    private static final String appIdKey = "app_id";
    private static final String useCdKey = "use_cd";
    private static final String cdTextKey = "cd_text";
    private static final String tcKey = "tc";
    private static final String expKey = "exp";
    private static final String oidKey = "oid";
    private static final String isAvailableKey = "is_available";
    private static final String toiUrlKey = "toi_url";
    private static final String durationKey = "duration";

    /**
     * Every key here must be present for isComplete. use_cd is required even though isCdEnabled
     * falls back to true.
     */
    private static final String[] keys = new String[]{
            dlUrlKey,
            ckUrlKey,
            cnUrlKey,
            ecSlcbKey,
            ecToKey,
            ecUrlKey,
            ecCkUrlKey,
            appIdKey,
            completionTimeKey,
            exitDelayKey,
            useCdKey,
            cdTextKey,
            tcKey,
            expKey,
            oidKey
    };

    static {
        // Keys not checked by isComplete()
        String[] otherKeys = {isAvailableKey, toiUrlKey, durationKey};
    }

    public final Integer getExpiration() {
        // Default is 60 * 60 * 24 * 7 = 604800, in the same unit the cache adds to Utils.currentTimeSeconds().
        return getInt(expKey, 60 * 60 * 24 * 7);
    }

    /**
     * Returns "" when absent. VideoController matches video URLs against this value and uses it as
     * the cache key.
     */
    public final String getDownloadUrl() {
        return getString(dlUrlKey, "");
    }

    public final String getCheckUrl(String vic) {
        return fillPlaceholder(getString(ckUrlKey, ""), vic);
    }

    public final String getCancelUrl(String vic) {
        return fillPlaceholder(getString(cnUrlKey, ""), vic);
    }

    public final String getOfferId() {
        return getString(oidKey, "");
    }

    public final String getTrackingCode() {
        return getString(tcKey, "");
    }

    public final String getThankYouUrl(String vic) {
        return fillPlaceholder(getString(toiUrlKey, ""), vic);
    }

    public final String getEndcapUrl(String vic) {
        return fillPlaceholder(getString(ecUrlKey, ""), vic);
    }

    public final String getEndcapClickUrl(String vic) {
        return fillPlaceholder(getString(ecCkUrlKey, ""), vic);
    }

    public final String getAppId() {
        return getString(appIdKey, "");
    }

    /**
     * -1 marks an absent value, here and in the two getters below.
     */
    public final int getDuration() {
        return getInt(durationKey, -1);
    }

    public final int getCompletionTime() {
        return getInt(completionTimeKey, -1);
    }

    public final int getExitDelay() {
        return getInt(exitDelayKey, -1);
    }

    /**
     * When use_cd is absent the countdown counts as enabled, which also makes cd_text required.
     */
    public final boolean isCdEnabled() {
        return Utils.getBooleanSetting(json, useCdKey, true);
    }

    public final String getCdText() {
        return getString(cdTextKey, "");
    }

    public final boolean isComplete() {

        // Returns false at the first missing key.
        for (String key : keys) {
            if (!json.has(key)) {
                // cd_text is only required when the countdown is enabled
                if (cdTextKey.equals(key) && !isCdEnabled()) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    private String getString(String key, String defaultVal) {
        return json.getString(key, defaultVal);
    }

    private Boolean getFlag(String key, Boolean defaultVal) {
        return Utils.getBooleanSetting(json, key, defaultVal);
    }

    /**
     * A null URL or vic returns the URL unchanged. String.replace substitutes every occurrence,
     * not just the first.
     */
    private static String fillPlaceholder(String url, String vic) {

        if (url == null || vic == null) {
            return url;
        }

        // The placeholder is stored URL-encoded ("%vic%")
        return url.replace("%25vic%25", vic);
    }

    private Integer getInt(String key, Integer defaultVal) {

        // Tries the numeric form first and falls back to a string only if that gives null.
        Integer result = json.getInt(key, null);

        if (result == null) {
            String flagValue = json.getString(key, null);

            if (flagValue == null) {
                return defaultVal;
            }
            // A non-numeric string throws NumberFormatException out to the getter's caller.
            // Example: "30" → 30.
            result = Integer.parseInt(flagValue);
        }

        return result == null ? defaultVal : result;
    }

    public VideoConfig(JsonInterface jsonInterface) {
        super(jsonInterface);
    }

    /**
     * Check that all required parameters are present.
     *
     * @return true if offer parameters seem to be ok, false otherwise.
     */
    public final Boolean isValid() {
        return isComplete();
    }

    /**
     * Wraps a json.copy(null) result, so the new config does not share the json field object with
     * this one.
     */
    public final VideoConfig copy() {
        return new VideoConfig(json.copy(null));
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    /**
     * Get configuration type.
     *
     * @return configuration type
     */
    @Override
    public final String getType() {
        return json.getType();
    }

}
