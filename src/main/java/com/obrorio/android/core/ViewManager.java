/*
 * Pairs the calls that feed the view layer with a Callbacks object through which it reports back
 * by id or URL.
 */
package com.obrorio.android.core;

import android.app.Activity;

import ly.persona.sdk.AdResponse.Campaign;

import org.json.JSONObject;

/**
 * Shows the views that offers need; the host hands its implementation to
 * DeferredViewManager.setDelegate.
 */
public interface ViewManager {

    Callbacks getCallbacks();

    void attachActivity(Activity activity);

    void addListener(Listener listener);

    void setBindListener(BindListener listener);

    void registerClass(Class clazz);

    void handleJson(JSONObject json);

    void removeListener(Listener listener);

    interface Callbacks {
        void track(String url);

        void handleCampaign(String id, Campaign campaign);

        void trackPair(String first, String second, boolean flag);

        void cancel(String id);

        void invokeCallback(String id);
    }

    /**
     * Listener and BindListener declare no methods and only type the objects passed to addListener
     * and setBindListener.
     */
    interface Listener {
    }

    interface BindListener {
    }
}
