package com.obrorio.android.configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First start: the default scope only names the asset that the real default config is fetched
 * from. Its URL is DEFAULT_CONFIG_URL unless the system property "obrorio.default_config_url"
 * points elsewhere.
 */
final class InitDefaultTask implements Runnable {
    static final String URL_PROPERTY = "obrorio.default_config_url";
    private final Configuration configuration;

    InitDefaultTask(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void run() {
        try {
            JSONObject url = new JSONObject()
                    .put("href", System.getProperty(URL_PROPERTY, Configuration.DEFAULT_CONFIG_URL))
                    .put("url_infos", "App,Sid");
            JSONObject entry = new JSONObject().put("url", url).put("ttl", 3600);
            JSONObject assets = new JSONObject().put(Configuration.Scope.DEFAULT_CONFIG.toString(), entry);
            configuration.setScope(Configuration.Scope.DEFAULT_CONFIG, new JSONObject().put("assets", assets));
        } catch (JSONException e) {
            configuration.logger.logException(e);
        }
        configuration.regenerateMergedConfig();
    }
}
