/*
 * Keeps one JSON object per configuration scope and merges them into a single MergedConfig that
 * registered ChangeListeners are told about after each rebuild. Scope content reaches it by two
 * paths: asset subscriptions, and bus messages that save or remove the asset for a scope. Each
 * scope write goes through setScope, which stores the JSON and asks the nested Saver to persist it
 * within a 30 second window. Most methods check that they run on the Dispatcher thread, and the
 * shared scope array is read by the Saver through its ScopeProvider.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messagebus.ComBusController;
import com.obrorio.android.storage.MessageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements MessageListener {
    static String DEFAULT_CONFIG_URL = "https://cdn.example/api/config/default/";
    /**
     * Sized by the highest scope index, so all five scopes fit because the indexes run from 0 to
     * 4; each slot is addressed by Scope.getIndex(), not by declaration order.
     */
    JSONObject[] scopes = new JSONObject[Scope.DEFAULT_CONFIG.getIndex() + 1];
    Logger logger;
    JSONObject mergedJson;
    MergedConfig mergedConfig;
    final Saver saver;
    JSONObject syncPartialChanges;
    Runnable initialCallback;
    private Runnable restoreStateCallback;
    Runnable initDefaultConfigRunnable;
    Runnable partialUpdateCallback;
    ArrayList<ChangeListener> listeners;
    private AssetsManager assetsManager;

    public Configuration(ComBusController.MessageDispatcher dispatcher, AssetsManager assetsManager, ConfigStorage configStorage) {
        for (int i = 0; i < scopes.length; ++i) {
            scopes[i] = new JSONObject();
        }
        logger = Logger.root().child(this);
        mergedJson = new JSONObject();
        mergedConfig = new MergedConfig();
        syncPartialChanges = null;
        initialCallback = null;
        restoreStateCallback = new RestoreStateTask(this);
        initDefaultConfigRunnable = new InitDefaultTask(this);
        partialUpdateCallback = new PartialUpdateTask(this);
        listeners = new ArrayList<ChangeListener>();

        getObrorioThread().checkThread();
        logger.debug("new Configuration");

        this.assetsManager = assetsManager;
        saver = new Saver(configStorage, new Saver.ScopeProvider(this));
        // A saved state is restored first; otherwise the default config is initialised, and either
        // task runs later on the Dispatcher, after this constructor returns.
        initialCallback = configStorage.hasSavedState() ? restoreStateCallback : initDefaultConfigRunnable;
        getObrorioThread().post(initialCallback);

        // SDK_CONFIG gets no asset subscription; it only changes through setScope, for example
        // when runSdkScopeGc prunes it.
        for (Scope scope : Scope.values()) {
            if (scope != Scope.SDK_CONFIG) {
                assetsManager.subscribe(scope.toString(), new AssetsCallback(this, assetsManager, scope));
            }
        }

        // The update_* ids clear a scope's stored asset, while the bare scope names below carry
        // new content to store.
        dispatcher.addHandler("update_default_config", this);
        dispatcher.addHandler("update_app_config", this);
        dispatcher.addHandler("update_user_config", this);

        dispatcher.addHandler(Scope.DEFAULT_CONFIG.toString(), this);
        dispatcher.addHandler(Scope.APP_CONFIG.toString(), this);
        dispatcher.addHandler(Scope.USER_CONFIG.toString(), this);

        // Builds a first merged config from the empty scopes so getMergedConfig never returns a
        // config without an update handler once construction finishes.
        regenerateMergedConfig();
    }

    /**
     * Replaces the previous MergedConfig object, so callers holding an old reference keep seeing
     * stale values.
     */
    final void initMergedConfig() {
        // convert json into merged config
        mergedConfig = new MergedConfig(mergedJson);
        MergedConfig.UpdateHandler callback = new MergedConfig.UpdateHandler(this);
        mergedConfig.setUpdateHandler(callback);
    }

    public void forceFlush() {
        Dispatcher.getInstance().post(new FlushNowTask(saver));
    }

    public MergedConfig getMergedConfig() {
        getObrorioThread().checkThread();
        return mergedConfig;
    }

    protected Dispatcher getObrorioThread() {
        return Dispatcher.getInstance();
    }

    @Override
    public void gotMessage(String id, JSONObject msg) {
        getObrorioThread().checkThread();

        logger.debug("gotMessage(" + id + "): updating");
        // A message whose id equals a scope name, such as "app_config", is stored as that scope's
        // asset, serialised with the platform default charset.
        if (Scope.first(id) != null) {
            ConfigUpdate configUpdate = new ConfigUpdate(id, msg);
            assetsManager.saveAsset(configUpdate.getScope().toString(), msg.toString().getBytes());
        } else if (id.equals("update_default_config") || id.equals("update_app_config") || id.equals("update_user_config")) {
            ConfigMessage cm = new ConfigMessage(id, msg);
            // Maps the update_* id to its scope; the else-if above guarantees one of the three
            // matches, so the null branch is not reached.
            assetsManager.removeAsset((cm.getMessageId().equals("update_default_config") ? Scope.DEFAULT_CONFIG
                    : cm.getMessageId().equals("update_app_config") ? Scope.APP_CONFIG
                    : cm.getMessageId().equals("update_user_config") ? Scope.USER_CONFIG : null).toString());
        }
    }

    /**
     * False both for a null slot and for an empty object.
     */
    public boolean hasAppConfig() {
        return scopes[Scope.APP_CONFIG.getIndex()] != null && scopes[Scope.APP_CONFIG.getIndex()].length() > 0;
    }

    /**
     * Not thread-checked; pending changes accumulate in syncPartialChanges across calls until the
     * posted task consumes them.
     */
    public void mergePartialChanges(JSONObject json) {
        try {
            syncPartialChanges = (JSONObject) JsonMerger.merge(new JSONObject[] {json, syncPartialChanges});
        }
        catch (JSONException ex) {
            logger.logException(ex);
        }
        // Removing before posting keeps at most one queued partial update, so a burst of calls is
        // handled once.
        getObrorioThread().removeTask(partialUpdateCallback);
        getObrorioThread().post(partialUpdateCallback);
    }

    protected void regenerateMergedConfig() {
        getObrorioThread().checkThread();
        logger.verbose("regenerate merged config");
        try {
            // On a JSONException this field keeps its previous value and listeners are not
            // notified.
            mergedJson = (JSONObject) JsonMerger.merge(scopes);
            if (mergedJson == null) {
                mergedJson = new JSONObject();
            }
            initMergedConfig();
        }
        catch (JSONException ex) {
            logger.error("Unable to merge scopes");
            logger.logException(ex);
            return;
        }
        for (ChangeListener listener : listeners) {
            // Listeners get null for both partial arguments, meaning a full rebuild rather than a
            // partial change.
            listener.onConfigChanged(mergedConfig, null, null);
        }
    }

    public void resetScope(Scope scope, JSONObject mergedJson) throws JSONException {
        JSONObject oldScope = scopes[scope.getIndex()];
        // The garbage collection compares old and new content, so it must run before setScope
        // overwrites the slot.
        if (oldScope != null)
            runSdkScopeGc(scope, oldScope, mergedJson);
        setScope(scope, mergedJson);
        regenerateMergedConfig();
    }

    /**
     * Removes objects from the SDK scope whose key path changed in the given scope and that no
     * other non-SDK scope still defines as an object. For example, if APP_CONFIG's "ads.banner"
     * changes, the SDK scope holds an object there, and no other scope has an object at that path,
     * it is removed and logged as ".ads.banner".
     */
    protected void runSdkScopeGc(Scope scope, JSONObject oldScope, JSONObject newScope) throws JSONException {
        boolean dirty = false;
        JSONObject oldSdkScope = scopes[Scope.SDK_CONFIG.getIndex()];
        if (oldSdkScope == null) {
            return;
        }

        ArrayList<String[]> changedKeys = JsonMerger.diffKeys(oldScope, newScope);
        if (changedKeys.size() > 0) {
            // Works on a deep copy so the live SDK scope stays unchanged unless something is
            // actually removed.
            JSONObject newSdkScope = (JSONObject) JsonMerger.deepCopy(oldSdkScope);
            for (String[] changedKey : changedKeys) {
                Object sdkValue = JsonMerger.getPath(newSdkScope, changedKey);
                if (sdkValue == null) continue;
                // Only object values are pruned; scalars and arrays at a changed path are kept.
                if (!(sdkValue instanceof JSONObject)) continue;
                boolean existsElsewhere = false;
                for (Scope otherScope : Scope.values()) {
                    if (otherScope == Scope.SDK_CONFIG) continue;
                    if (otherScope == scope) continue;
                    JSONObject otherJson = scopes[otherScope.getIndex()];
                    if (otherJson == null) continue;
                    Object otherValue = JsonMerger.getPath(otherJson, changedKey);
                    if (otherValue == null) continue;
                    if (!(otherValue instanceof JSONObject)) continue;
                    existsElsewhere = true;
                }
                if (!existsElsewhere) {
                    JsonMerger.removePath(newSdkScope, changedKey);
                    dirty = true;

                    String key = "";
                    for (String part : changedKey) {
                        key += "." + part;
                    }
                    logger.logValue("gc", key);
                }
            }
            if (dirty) {
                setScope(Scope.SDK_CONFIG, newSdkScope);
            }
        }
    }

    protected void setScope(Scope scope, JSONObject json) {
        getObrorioThread().checkThread();
        logger.debug("set scope " + scope.toString());
        logger.logValue("newJson", json);
        // Copies a top-level "ttl" to a scope-specific key, e.g. "ttl_app_config", so the value
        // stays distinguishable after scopes are merged. The original "ttl" key is kept.
        if (json.has("ttl")) {
            try {
                json.put(scope.getTtlKey(), json.get("ttl"));
            } catch (JSONException ex) {
                logger.logException(ex);
            }
        }
        scopes[scope.getIndex()] = json;
        saver.scheduleFlush(scope);
    }


    public static interface ConfigStorage {
        public JSONObject get(Scope scope) throws IOException, JSONException;
        public void put(Scope scope, JSONObject json) throws IOException;
        public boolean hasSavedState();
    }

    public interface ChangeListener {
        void onConfigChanged(MergedConfig cfg, JSONObject newPartially, JSONObject oldPartially);
    }

    public void subscribeOnChangeListener(ChangeListener listener) {
        getObrorioThread().checkThread();
        listeners.add(listener);
    }

    /**
     * Indexes run opposite to declaration order: USER_CONFIG is 0 and DEFAULT_CONFIG is 4.
     */
    public static enum Scope {
        DEFAULT_CONFIG("default_config", 4),
        APP_CONFIG("app_config", 3),
        OFFERS_API_CONFIG("offers_api_config", 2),
        SDK_CONFIG("sdk_config", 1),
        USER_CONFIG("user_config", 0),
        ;

        private int index;
        private String name;

        Scope(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * Matches the lowercase name, e.g. "user_config", and returns null for unknown ids.
         */
        public static Scope first(String id) {
            for (final Scope scope : Scope.values()) {
                if (scope.toString().equals(id)) {
                    return scope;
                }
            }
            return null;
        }

        private static Scope byName(String name) {
            // Enum.valueOf expects the constant name such as "USER_CONFIG", not the lowercase
            // name, and throws IllegalArgumentException for anything else.
            return Enum.valueOf(Scope.class, name);
        }

        public final int getIndex() {
            return index;
        }

        public final String getTtlKey() {
            return "ttl_" + toString();
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    public static final class Saver {
        final ConfigStorage storage;
        Logger logger = Logger.root().child(this);
        final ScopeProvider provider;
        /**
         * Set semantics mean repeated changes to one scope are written once per flush.
         */
        Set<Scope> pending = new HashSet<Scope>();
        /**
         * Time in milliseconds of the earliest change still waiting to be flushed; null when none
         * is recorded.
         */
        Long firstScheduled = null;
        Runnable flushTask = new FlushTask(this);

        public Saver(ConfigStorage storage, ScopeProvider provider) {
            Dispatcher.getInstance().checkThread();
            logger.debug("saver");
            this.storage = storage;
            this.provider = provider;
        }

        protected static Dispatcher thread() {
            return Dispatcher.getInstance();
        }

        public final ConfigStorage getStorage() {
            return storage;
        }

        public final void scheduleFlush(Scope scope) {
            Dispatcher.getInstance().checkThread();
            logger.logValue("scheduleFlush", scope);
            pending.add(scope);
            if (firstScheduled == null) {
                firstScheduled = new Date().getTime();
            }

            // flush at most 30 seconds after the first pending change
            long delta = firstScheduled + 30000L - new Date().getTime();
            logger.logValue("delta", delta);
            // Only one delayed flush stays queued; the new post replaces the earlier one with the
            // shorter remaining delay.
            Dispatcher.getInstance().removeTask(flushTask);
            Dispatcher.getInstance().postDelayed(flushTask, delta);
        }

        public final void flush() {
            // Posts an immediate flush task without waiting for the delayed one.
            Dispatcher.getInstance().post(new FlushNowTask(this));
        }

        static class ScopeProvider {
            final Configuration configuration;

            ScopeProvider(Configuration configuration) {
                this.configuration = configuration;
            }

            /**
             * Reads the live array slot rather than a copy, so a flush writes whatever the scope
             * holds at that moment.
             */
            public JSONObject getScope(Scope scope) {
                return configuration.scopes[scope.getIndex()];
            }
        }
    }
}
