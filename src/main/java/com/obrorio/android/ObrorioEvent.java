/*
 * Public handle on an app event; the FlowEvent it creates does the real work. The callback passed
 * in, which is the core when built by Obrorio.createEvent, goes to that FlowEvent, and setOwner
 * links the FlowEvent back to this handle. Most methods delegate directly. isAvailable is the
 * exception: it runs the check on the dispatcher thread and then posts the result to the main
 * thread.
 */
package com.obrorio.android;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.event.FlowEvent;
import com.obrorio.android.util.Dispatcher;

import java.util.Map;

/**
 * An app event (a touchpoint): its status, availability, offers and the flow it shows when fired.
 */
public final class ObrorioEvent {
    public interface IsAvailableCallback {
        /**
         * Called on the main thread.
         */
        void isAvailableCallback(boolean available);
    }

    final FlowEvent flowEvent;
    final Map<String, String> params;

    ObrorioEvent(String name, Map<String, String> params, FlowEvent.EventCallback callback) {
        this.params = params;
        flowEvent = new FlowEvent(name, callback);
        flowEvent.setOwner(this);
    }

    public void fire() {
        flowEvent.fire();
    }

    /**
     * Reports that the current flow was shown to the user (its impression URL is called).
     */
    public void fireImpression() {
        flowEvent.fireImpression();
    }

    public int getOfferCount() {
        return flowEvent.getFlowCount();
    }

    public int getOfferIndex() {
        return flowEvent.getFlowIndex();
    }

    public int nextOffer() {
        return flowEvent.nextFlow();
    }

    public int previousOffer() {
        return flowEvent.previousFlow();
    }

    public void isAvailable(final IsAvailableCallback callback) {
        // Created on the caller's thread but bound to the main looper, so it can be built from any
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The check runs on the dispatcher thread; the result is kept in a final local so
                // the main-thread task can carry it.
                final boolean available = flowEvent.isAvailable("app request");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback fails here, on the main thread, and not when isAvailable
                        // is called.
                        callback.isAvailableCallback(available);
                    }
                });
            }
        });
    }

    /**
     * Null stops the notifications.
     */
    public void setOnStatusChange(ObrorioEventStatusChangeListener listener) {
        flowEvent.setOnStatusChangeListener(listener);
    }

    public TouchpointInfo getTouchpointInfo() {
        return flowEvent.getTouchpointInfo();
    }

    public String getFullName() {
        return flowEvent.getDisplayName();
    }
}
