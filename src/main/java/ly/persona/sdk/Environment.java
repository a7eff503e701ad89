/*
 * Lists the backend environments; each keeps a base address that getUrl passes through
 * AdSettings.serverUrl before returning it.
 */
package ly.persona.sdk;

import ly.persona.sdk.util.AdSettings;

enum Environment {

    MOCK("https://mock.com"),
    DEV("http://203.0.113.10:3000/api"),
    PROD("https://sdk.adplatform.example/api"),
    PERSONA("https://adplatform.example");

    private String url;

    Environment(String url) {
        this.url = url;
    }

    public String getUrl() {
        return AdSettings.serverUrl(url);
    }
}
