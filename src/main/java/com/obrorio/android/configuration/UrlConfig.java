package com.obrorio.android.configuration;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A URL spec: the URL text under "href" (it may hold %name% placeholders) and the parameter groups
 * to append under "url_infos", a comma-separated list of UrlInfo names, e.g. "App,Timestamp".
 * The URL text is not kept under "url", because an asset entry uses that key for a nested spec.
 */
public final class UrlConfig extends BaseConfig {
    private static final String HREF_KEY = "href";
    private static final String URL_INFOS_KEY = "url_infos";

    public enum UrlInfo {
        System, Localization, SdkVersion, UserAgent, Os, OsVersion, DeviceIds, Completions, Video,
        CustomParams, ExtendedApi, Timestamp, Base, Display, App, AppVersion, AppId, User, Sid
    }

    public UrlConfig(JsonInterface json) {
        super(json);
    }

    public String getUrl() {
        return json.getString(HREF_KEY, null);
    }

    public void setUrl(String url) {
        json.putString(HREF_KEY, url);
    }

    /**
     * Names are matched ignoring case and underscores; unknown ones are left out.
     */
    public UrlInfo[] getUrlInfos() {
        ArrayList<UrlInfo> infos = new ArrayList<UrlInfo>();
        String names = json.getString(URL_INFOS_KEY, "");
        for (String name : names.split(",")) {
            String wanted = name.trim().replace("_", "");
            for (UrlInfo info : UrlInfo.values()) {
                if (info.name().equalsIgnoreCase(wanted)) {
                    infos.add(info);
                }
            }
        }
        return infos.toArray(new UrlInfo[0]);
    }

    /**
     * Takes over the URL and the url infos only; other keys of the underlying object stay.
     */
    public void copyFrom(UrlConfig other) {
        json.putString(HREF_KEY, other.json.getString(HREF_KEY, null));
        json.putString(URL_INFOS_KEY, other.json.getString(URL_INFOS_KEY, null));
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
