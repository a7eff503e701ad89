/*
 * Lets callers use a ViewManager before the real one exists. While no delegate is set, the six
 * ViewManager methods other than getCallbacks, and the five methods of the object getCallbacks
 * returns, each record an action in one shared list. Once setDelegate supplies a manager, it runs
 * those actions, and later calls go straight to that manager. The callbacks object checks the
 * delegate on every call, so a callbacks object handed out early keeps working after the delegate
 * arrives. Only setDelegate empties the list.
 */
package com.obrorio.android.views;

import android.app.Activity;

import com.obrorio.android.core.ViewManager;
import ly.persona.sdk.AdResponse.Campaign;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Queues calls until a delegate is set, then forwards them to it.
 */
public final class DeferredViewManager implements ViewManager {
    /**
     * Created lazily by the first getInstance call. The constructor is public, so other instances
     * can still be made directly.
     */
    private static DeferredViewManager instance;
    /**
     * Built once in the constructor, so getCallbacks returns the same forwarding object on every
     * call.
     */
    private ViewManager.Callbacks callbacks;
    /**
     * Null until setDelegate is called. Each forwarding method tests it to choose between queuing
     * the call and passing it through.
     */
    ViewManager delegate;
    /**
     * Holds queued actions in call order. setDelegate casts each entry to Runnable, so every entry
     * added here must be one.
     */
    private ArrayList pendingActions = new ArrayList();

    public static DeferredViewManager getInstance() {
        if (instance == null)
            instance = new DeferredViewManager();
        return instance;
    }

    public DeferredViewManager() {
        callbacks = new ForwardingCallbacks();
    }

    @Override
    public ViewManager.Callbacks getCallbacks() {
        return callbacks;
    }

    @Override
    public synchronized void attachActivity(Activity activity) {
        if (delegate == null) {
            pendingActions.add(new DeferredAttachActivity(this, activity));
        } else {
            delegate.attachActivity(activity);
        }
    }

    @Override
    public void addListener(ViewManager.Listener listener) {
        if (delegate == null) {
            pendingActions.add(new DeferredAdListener(this, listener));
        } else {
            delegate.addListener(listener);
        }
    }

    @Override
    public void setBindListener(ViewManager.BindListener listener) {
        if (delegate == null) {
            pendingActions.add(new DeferredBindListener(this, listener));
        } else {
            delegate.setBindListener(listener);
        }
    }

    public synchronized void setDelegate(ViewManager manager) {
        // The delegate is assigned before the replay. Any call made into this manager while an
        // action runs is therefore forwarded directly instead of growing the list being iterated.
        delegate = manager;
        // Replay everything queued while no delegate was set: each action once, oldest first.
        for (Iterator iterator = pendingActions.iterator(); iterator.hasNext();)
            ((Runnable) iterator.next()).run();

        // Clearing after the loop means a later setDelegate never runs an action a second time.
        pendingActions.clear();
    }

    @Override
    public synchronized void registerClass(Class clazz) {
        if (delegate == null) {
            pendingActions.add(new DeferredRegisterClass(this, clazz));
        } else {
            delegate.registerClass(clazz);
        }
    }

    @Override
    public void handleJson(JSONObject json) {
        if (delegate == null) {
            pendingActions.add(new DeferredJsonCall(this, json));
        } else {
            delegate.handleJson(json);
        }
    }

    @Override
    public void removeListener(ViewManager.Listener listener) {
        if (delegate == null) {
            pendingActions.add(new DeferredRemoveAdListener(this, listener));
        } else {
            delegate.removeListener(listener);
        }
    }

    /**
     * Looks up delegate.getCallbacks() on each forwarded call instead of caching it, so it always
     * follows the current delegate. Queued entries are built with this inner object rather than
     * the outer manager.
     */
    final class ForwardingCallbacks implements ViewManager.Callbacks {

        @Override
        public final void track(String url) {
            if (delegate == null) {
                pendingActions.add(new DeferredTrackCall(this, url));
            } else {
                delegate.getCallbacks().track(url);
            }
        }

        @Override
        public final void handleCampaign(String id, Campaign campaign) {
            if (delegate == null) {
                pendingActions.add(new DeferredCampaignCall(this, id, campaign));
            } else {
                delegate.getCallbacks().handleCampaign(id, campaign);
            }
        }

        @Override
        public final void trackPair(String first, String second, boolean flag) {
            if (delegate == null) {
                pendingActions.add(new DeferredTrackPair(this, first, second, flag));
            } else {
                delegate.getCallbacks().trackPair(first, second, flag);
            }
        }

        @Override
        public final void cancel(String id) {
            if (delegate == null) {
                pendingActions.add(new DeferredCancelCall(this, id));
            } else {
                delegate.getCallbacks().cancel(id);
            }
        }

        @Override
        public final void invokeCallback(String id) {
            if (delegate == null) {
                pendingActions.add(new DeferredCallbackCall(this, id));
            } else {
                delegate.getCallbacks().invokeCallback(id);
            }
        }
    }
}
