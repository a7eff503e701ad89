package com.obrorio.android.webview;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * Texts of the flow error dialog: keys "1" to "4" (title, question, reload, close), Base64 UTF-8.
 */
public final class ErrorDialogConfig extends BaseConfig {
    public ErrorDialogConfig(JsonInterface json) {
        super(json);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
