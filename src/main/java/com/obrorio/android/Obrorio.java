/*
 * Static front door over one shared Core. initApp starts it, listeners sit in volatile fields, and
 * createEvent builds an event bound to the core. createEvent then posts the event's registration
 * to the dispatcher thread, where it is attached to the core at once if core.ready is set, or else
 * queued in pending. The rewards calls read core.rewards, which may still be null. setVerbosity
 * changes the global logger level.
 */
package com.obrorio.android;

import android.app.Activity;
import android.util.Log;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.logging.LoggerConfig;
import com.obrorio.android.util.Dispatcher;

import java.util.ArrayList;
import java.util.Map;

/**
 * The SDK's entry points. initApp starts the SDK; events made before that wait for it.
 */
public class Obrorio {
    public static final String sdkVersion = "1.0.0";

    public static final State state = new State();

    public interface EventListener {
        void onClosed(ObrorioEvent event);

        void onUnavailable(ObrorioEvent event);

        void openFlow(ObrorioEvent event, String flowUrl);

        /**
         * Called on the SDK's own thread, just before a flow opens; false keeps it closed.
         */
        boolean shouldOpen(ObrorioEvent event);
    }

    public interface RewardsListener {
        void onReward(String rewardId, int amount);

        void onRewardAvailable();
    }

    private static final Core core = new Core();
    /**
     * Volatile so that a listener set on one thread is seen by reads on other threads without
     * locking.
     */
    static volatile EventListener eventListener;
    static volatile RewardsListener rewardsListener;
    /**
     * Events made before the SDK was ready; only touched on the dispatcher thread.
     */
    static final ArrayList<ObrorioEvent> pending = new ArrayList<ObrorioEvent>();

    protected Obrorio() {
    }

    /**
     * The running SDK.
     */
    protected static Core getInstance() {
        return core;
    }

    /**
     * A second call only takes a new activity and sid.
     */
    public static synchronized void initApp(Activity activity, String appKey, String sid) {
        // sid is not checked and may be null; only activity and appKey are required.
        if (activity == null || appKey == null) {
            throw new IllegalArgumentException("activity and app key are required");
        }
        core.start(activity, appKey, sid);
    }

    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public static void setRewardsListener(RewardsListener listener) {
        rewardsListener = listener;
    }

    public static String getAppKey() {
        return core.appKey;
    }

    public static String getSid() {
        return core.sid;
    }

    public static void setSid(String sid) {
        core.setSid(sid);
    }

    public static boolean hasRewards() {
        // rewards may not exist yet, and in that case this reports false rather than throwing.
        return core.rewards != null && core.rewards.hasRewards();
    }

    public static void showRewards() {
        // Posted, so the null check and the flush run on the dispatcher thread and not on the
        // caller's.
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (core.rewards != null) core.rewards.flushMainEvent();
            }
        });
    }

    public static void setVerbosity(boolean verbose) {
        LoggerConfig config = new LoggerConfig(null);
        // true gives Log.VERBOSE, which lets every level through; false gives Log.WARN, which
        // keeps only warnings and errors.
        config.setLevel(verbose ? Log.VERBOSE : Log.WARN);
        Logger.applyConfig(config);
    }

    public static ObrorioEvent createEvent(String name, Map<String, String> params) {
        final ObrorioEvent event = new ObrorioEvent(name, params, core);
        // The readiness check and the pending list are only used on the dispatcher thread, so
        // pending needs no lock and an event cannot be queued after the core has gone ready.
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (core.ready) {
                    core.attach(event);
                } else {
                    pending.add(event);
                }
            }
        });
        // Returned before the posted task runs, so the event may not be attached to the core yet.
        return event;
    }
}
