/*
 * Walks an array of flows by index. Each step posts to the main thread to show one flow over the
 * provider's activity, and that flow's done callback posts the next step to the dispatcher, which
 * runs the flow's finish callback first. The end of the array sets the state back to Available and
 * posts the after runnable. With no activity the flow is skipped, but its finish callback still
 * runs.
 */
package com.obrorio.android.flow;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.event.FlowEvent;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.Dispatcher;

/**
 * Shows flows one at a time over the current activity. While a sequence runs the state is Busy.
 */
public final class FlowAvailability {
    public enum AvailabilityState {
        Available, Busy
    }

    public interface ActivityProvider {
        Activity getActivity();
    }

    private final Logger log = Logger.root().child(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ActivityProvider activityProvider;
    /**
     * Volatile so that writes from runSequence's caller and from the dispatcher are seen by
     * getState on other threads.
     */
    private volatile AvailabilityState state = AvailabilityState.Available;

    public FlowAvailability(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    public AvailabilityState getState() {
        return state;
    }

    /**
     * Shows the flows in order, then posts after to the dispatcher.
     */
    public void runSequence(FlowEvent requester, Flow[] flows, Runnable after) {
        log.debug("runSequence of " + flows.length + " for " + requester.getEventName());
        state = AvailabilityState.Busy;
        runFrom(flows, 0, after);
    }

    public void runFlow(Flow flow) {
        state = AvailabilityState.Busy;
        runFrom(new Flow[] {flow}, 0, null);
    }

    private void runFrom(final Flow[] flows, final int index, final Runnable after) {
        // A null entry ends the sequence early: for {a, null, b} only a is shown, and b never is.
        if (index >= flows.length || flows[index] == null) {
            state = AvailabilityState.Available;
            if (after != null) Dispatcher.getInstance().post(after);
            return;
        }
        final Flow flow = flows[index];
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityProvider.getActivity();
                if (activity == null) {
                    log.warn("no activity to show the flow over");
                    Dispatcher.getInstance().post(next(flow, flows, index, after));
                    return;
                }
                flow.show(activity, new Runnable() {
                    @Override
                    public void run() {
                        Dispatcher.getInstance().post(next(flow, flows, index, after));
                    }
                });
            }
        });
    }

    private Runnable next(final Flow flow, final Flow[] flows, final int index, final Runnable after) {
        return new Runnable() {
            @Override
            public void run() {
                // The finish callback runs on the dispatcher before the next flow is scheduled, so
                // it sees the previous flow closed.
                if (flow.finishCallback != null) flow.finishCallback.run();
                runFrom(flows, index + 1, after);
            }
        };
    }
}
