package com.obrorio.android.configuration;

import org.json.JSONObject;

/**
 * The merged view of all scopes. Changes the SDK makes go through update(), which hands them to
 * the UpdateHandler; the handler stores them in the SDK scope.
 */
public final class MergedConfig extends JsonMerger {
    private UpdateHandler updateHandler;

    public MergedConfig() {
        this(new JSONObject());
    }

    public MergedConfig(JSONObject json) {
        super(json);
    }

    public void setUpdateHandler(UpdateHandler updateHandler) {
        this.updateHandler = updateHandler;
    }

    /**
     * Records a partial change, e.g. {"events":{"e":{"fire_counter":3}}}.
     */
    public void update(JSONObject partial) {
        if (updateHandler != null) {
            updateHandler.configuration.mergePartialChanges(partial);
        }
    }

    public static final class UpdateHandler {
        final Configuration configuration;

        public UpdateHandler(Configuration configuration) {
            this.configuration = configuration;
        }
    }
}
