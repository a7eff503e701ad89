package com.obrorio.android.configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The merged view of all scopes. Changes the SDK makes go through update(), which hands them to
 * the UpdateHandler; the handler stores them in the SDK scope. A section taken with getObject
 * (and its copies and child sections) records its own writes the same way, so state kept in it,
 * e.g. the rewards' completion ids, is part of the next merged config and is saved with it.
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

    @Override
    public JsonInterface getObject(String key, String defaultJson) {
        JsonMerger child = (JsonMerger) super.getObject(key, defaultJson);
        return child == null ? null : new Section(this, new String[] {key}, child.json);
    }

    static final class Section extends JsonMerger {
        private final MergedConfig root;
        private final String[] path;

        Section(MergedConfig root, String[] path, JSONObject json) {
            super(json);
            this.root = root;
            this.path = path;
        }

        /**
         * Records the key's value now (JSONObject.NULL when removed) under the section's path.
         */
        private void changed(String key, Object before) {
            Object value = json.opt(key);
            if (before != null && same(before, value)) return;
            try {
                JSONObject partial = new JSONObject().put(key, value == null ? JSONObject.NULL : deepCopy(value));
                for (int i = path.length - 1; i >= 0; i--) {
                    partial = new JSONObject().put(path[i], partial);
                }
                root.update(partial);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public JsonInterface getObject(String key, String defaultJson) {
            JsonMerger child = (JsonMerger) super.getObject(key, defaultJson);
            if (child == null) return null;
            String[] sub = new String[path.length + 1];
            System.arraycopy(path, 0, sub, 0, path.length);
            sub[path.length] = key;
            return new Section(root, sub, child.json);
        }

        @Override
        void set(String key, Object value) {
            Object before = json.opt(key);
            super.set(key, value);
            changed(key, before);
        }

        @Override
        public void remove(String key) {
            super.remove(key);
            changed(key, null);
        }

        @Override
        public void append(String key, Object value) {
            super.append(key, value);
            changed(key, null);
        }

        @Override
        public JsonInterface copy(JSONObject overlay) {
            return new Section(root, path, toJson(overlay));
        }
    }

    public static final class UpdateHandler {
        final Configuration configuration;

        public UpdateHandler(Configuration configuration) {
            this.configuration = configuration;
        }
    }
}
