/*
 * Holds the shared state of one ad: volatile flags for id, showing, loading, loaded and cancelled,
 * plus a listener and optional server parameters. Setters return this cast to T, so calls can be
 * chained, as in setServerParams(p).setListener(l).show(). getUrlParameters filters the server
 * parameters into a UrlMap. Failures are logged and sent to the listener on the main thread.
 * dispose drops the listener and resets the flags. load, show and getHtml are defaults for formats
 * to override.
 */
package ly.persona.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.CallSuper;

import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.util.CollectionUtils;

/**
 * T is the concrete subclass returned by the chaining setters; their unchecked cast depends on T
 * matching the runtime class.
 */
abstract class AdCore<T, L extends AdListener> {

    /**
     * The flags are volatile so a value written on a background thread is seen by readers on other
     * threads without locking.
     */
    private volatile String adId;
    private volatile boolean showing;
    private volatile boolean loaded;
    private volatile boolean loading;
    private volatile boolean cancelled;

    private L listener;

    void setShowing(boolean showing) {
        this.showing = showing;
    }

    T setAd(String adId) {
        this.adId = adId;
        return (T) this;
    }

    void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public boolean isShowing() {
        return showing;
    }

    boolean isLoaded() {
        return loaded;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Nothing in this class sets cancelled back to false, so it stays true after dispose.
     */
    void cancelTasks() {
        this.cancelled = true;
    }

    /**
     * Stored by reference; null means no parameters.
     */
    private Map<String, String> serverParams;

    public Map<String, String> getServerParams() {
        return serverParams;
    }

    @SuppressWarnings("unchecked")
    public T setServerParams(Map<String, String> params) {
        this.serverParams = params;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T clearServerParams() {
        this.serverParams = null;
        return (T) this;
    }

    final UrlMap<String, Object> getUrlParameters() {
        UrlMap<String, Object> parameters = new UrlMap<>();
        try {
            // The field is read once into a local variable, so a concurrent clearServerParams
            // cannot null it during the loop.
            Map<String, String> params = this.serverParams;
            if (CollectionUtils.isNotEmpty(params)) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are dropped. For example,
                    // {"a":"1","b":""} yields only a=1. On any exception, the map built so far is
                    // returned.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        parameters.put(key, value);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return parameters;
    }

    void logTest(String message) {
        Logger.logTestMode(PersonaManager.getInstance().isAdsEnabled(), message);
    }

    @SuppressWarnings("unchecked")
    @CallSuper
    protected void dispose() {
        // The listener is removed first, so a failure already posted from pending work finds no
        // listener when it runs.
        removeListener();

        cancelTasks();
        setLoading(false);
        setLoaded(false);
        setAdId(null);
    }

    /**
     * Reflects only SDK initialization, not the loaded flag.
     */
    public boolean isReady() {
        return Personaly.isInitialized();
    }

    /**
     * Overridden by ad formats that need loading.
     */
    protected void load() {
        // no-op
    }

    protected void show() {
        // no-op
    }

    @SuppressWarnings("unchecked")
    public T setListener(L listener) {
        this.listener = listener;
        return (T) this;
    }

    L getListener() {
        return listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    void onFailed(String tag, Throwable error) {
        Logger.logExceptionTagged(tag, error);
        postFailure(error);
    }

    void onFailed(Throwable error) {
        Logger.logException(error);
        postFailure(error);
    }

    /**
     * The failure is delivered on the main thread. With no listener the error is only logged, and
     * a listener removed (as by dispose) before the post runs is not called.
     */
    private void postFailure(final Throwable error) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final L listener = getListener();
                    if (listener != null) listener.onAdFailed(error);
                }
            });
        }
    }

    /**
     * The null default makes AdActivity's load methods finish the activity at once unless a format
     * overrides this.
     */
    String getHtml() {
        return null;
    }

}
