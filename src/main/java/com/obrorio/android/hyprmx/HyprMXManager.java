/*
 * Coordinates the optional HyprMX SDK for one host activity. The constructor probes for SDK
 * classes and methods by reflection. setConfig stores copies of the per-vic configs, loads the
 * wrapper class l by name on first use and starts an init cycle. Each cycle posts InitRunnable to
 * the main looper and an InitTimeoutTask to the Dispatcher, which re-runs startInit after the
 * config's check interval while the sequence number is unchanged. fire sets the showing flag,
 * which pauses the cycle, and posts ShowTask; ResetTask later clears the flag.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.adcolony.AdColonyManager.OfferCallback;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.Dispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HyprMXManager {
    /**
     * These fields are static so HyprMXActivity, which holds no manager reference, can read them.
     * setOfferCallback replaces both together, so the most recent caller's manager wins.
     */
    private static OfferCallback offerCallback;
    private static HyprMXManager.ShowRetry showRetry;

    private boolean initialized;
    private boolean sdkFound;
    /**
     * Maps each vic to a HyprMXConfig. It holds the copies made in setConfig, never the caller's
     * instances.
     */
    private Map configs = new HashMap();

    Activity activity;
    /**
     * Set only after initWrapper has found the class and both methods, so a non-null instance
     * means initMethod and showMethod are set too. It is volatile because tasks on the main looper
     * read what initWrapper wrote.
     */
    volatile Object wrapperInstance;
    private volatile Class wrapperClass = null;
    volatile Method initMethod = null;
    volatile Method showMethod = null;
    /**
     * The config passed to the wrapper's init. startInit chooses it, and InitRunnable and
     * ResumeShowTask read it when they run.
     */
    HyprMXConfig currentConfig;
    /**
     * fire sets this flag and only ResetTask clears it; while it is true, startInit returns at
     * once.
     */
    boolean showing = false;
    Logger logger;
    /**
     * Static counter of config changes. An InitTimeoutTask re-runs startInit only if the value it
     * captured still equals this one.
     */
    static int sequence;
    Handler mainHandler;

    public HyprMXManager(Activity activity) {
        logger = Logger.root().child(this);
        mainHandler = new Handler(Looper.getMainLooper());
        this.activity = activity;
        // The probe runs once. If the SDK is missing, fire and startInit return early for this
        // manager's whole lifetime.
        sdkFound = checkSdk();
    }

    public final boolean isSdkFound() {
        return sdkFound;
    }

    public final void setConfig(Map cfgs) {
        getTaskScheduler().checkThread();
        logger.debug("setConfig");
        // An equal map leaves the running init cycle untouched, so passing the same configs again
        // does not restart it.
        if (sameConfigs(configs, cfgs)) {
            logger.debug("nothing to do");
            return;
        }
        configs = copyConfigs(cfgs);
        // If the class lookup fails, wrapperClass stays null and a later setConfig tries again. If
        // a method is missing, wrapperClass is already set, so no retry happens.
        if (wrapperClass == null && configs.size() > 0) {
            initWrapper();
        }
        if (configs.size() > 0) {
            // Bumping the counter turns every pending InitTimeoutTask from earlier cycles into a
            // no-op; for example, a task holding 3 does nothing once sequence is 4.
            ++sequence;
            startInit(sequence, activity);
        }
    }

    public final void setAvailable(boolean available) {
        getTaskScheduler().checkThread();
        Iterator it = configs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            HyprMXConfig value = (HyprMXConfig) pair.getValue();
            // The same flag goes to every vic, so availability is shared across vics rather than
            // tracked per vic.
            value.setAvailable(available);
        }
    }

    /**
     * Whether the vic has a config and the SDK reported offers for it.
     */
    public final boolean isAvailable(String vic) {
        getTaskScheduler().checkThread();
        HyprMXConfig config = (HyprMXConfig) configs.get(vic);
        return config != null && config.isAvailable();
    }

    public final void fire(String vic) {
        getTaskScheduler().checkThread();
        logger.debug("HyprMX.fire");
        if (!initialized) {
            logger.warn("HyprMX hasn't been initialized");
            return;
        } else if (!sdkFound) {
            logger.warn("no HyprMX SDK was provided, skip");
            return;
        }
        HyprMXConfig config = (HyprMXConfig) configs.get(vic);
        if (config == null) {
            logger.warn("hyprmx - no HyprMX configuration for the vic " + vic);
        }
        // Both warnings only log. ShowTask is still posted for a missing or unavailable config,
        // and the wrapper's show decides from its own offersAvailable flag.
        if ((config != null && !config.isAvailable()) || config == null) {
            logger.warn("hyprmx - not available, something went wrong");
        }
        // The flag is set before posting, so any later startInit skips re-initializing while the
        // offer is on screen.
        showing = true;
        mainHandler.post(new ShowTask(this));
    }

    public final void setOfferCallback(OfferCallback callback) {
        offerCallback = new OfferCallbackWrapper(this, callback);
        // Binds the reset to this manager, so ResetTask clears this instance's showing flag.
        showRetry = new ShowRetry(this);
    }

    private boolean checkSdk() {
        // Probes SDK classes and method signatures by name. The first ClassNotFoundException or
        // NoSuchMethodException makes the SDK count as absent.
        try {
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper");
            Class.forName("com.hyprmx.android.sdk.HyprMXPresentation");
            Class.forName("com.hyprmx.android.sdk.HyprMXReward");
            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder");
            Class.forName("com.hyprmx.android.sdk.api.data.Offer");
            Class.forName("com.hyprmx.android.sdk.api.data.OffersAvailableResponse");
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener");
            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener");
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper").getMethod("getInstance", Context.class, String.class, String.class, String.class);
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper").getMethod("getInstance");
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper").getMethod("handleOnCreate", Activity.class, Bundle.class);
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper").getMethod("processActivityResult", Activity.class, int.class, int.class, Intent.class, Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener"));
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper").getMethod("handleOnBackPressed");

            Class.forName("com.hyprmx.android.sdk.HyprMXPresentation").getMethod("prepare", Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener"));
            Class.forName("com.hyprmx.android.sdk.HyprMXPresentation").getMethod("show", Context.class);
            Class.forName("com.hyprmx.android.sdk.HyprMXPresentation").getMethod("setRewards", List.class);

            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener").getMethod("onOffersAvailable", Class.forName("com.hyprmx.android.sdk.api.data.OffersAvailableResponse"));
            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener").getMethod("onNoOffersAvailable", Class.forName("com.hyprmx.android.sdk.api.data.OffersAvailableResponse"));
            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener").getMethod("onError", int.class);

            Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener").getMethod("onOfferCompleted", Class.forName("com.hyprmx.android.sdk.api.data.Offer"));
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener").getMethod("onOfferCancelled", Class.forName("com.hyprmx.android.sdk.api.data.Offer"));
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener").getMethod("onNoContentAvailable");
            Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener").getMethod("onUserOptedOut");
        }
        catch (ClassNotFoundException e) {
            logger.debug("One of the HyprMX Classes not found");
            logger.warn(e.getMessage());
            logger.logException(e);
            return false;
        }
        catch (NoSuchMethodException e) {
            logger.debug("One of the HyprMX Methods not found");
            logger.warn(e.getMessage());
            logger.logException(e);
            return false;
        }
        return true;
    }

    public static OfferCallback getOfferCallback() {
        return offerCallback;
    }

    private static Map copyConfigs(Map cfgs) {
        HashMap res = new HashMap();
        Iterator it = cfgs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            res.put(pair.getKey(), ((HyprMXConfig) pair.getValue()).copy());
        }
        return res;
    }

    public static ShowRetry getShowRetry() {
        return showRetry;
    }

    private static boolean sameConfigs(Map cfg1, Map cfg2) {
        // The maps match when their sizes are equal and every cfg1 key is found in cfg2 with an
        // equal HyprMXConfig. For example, {a:x} and {b:x} differ because a is missing from the
        // second map. Two empty maps match.
        if (cfg1.size() != cfg2.size()) {
            return false;
        }
        Iterator it = cfg1.entrySet().iterator();
        do {
            if (!it.hasNext()) {
                return true;
            }
            Map.Entry pair = (Map.Entry) it.next();
            String vic = (String) pair.getKey();
            HyprMXConfig value = (HyprMXConfig) pair.getValue();
            HyprMXConfig hyprValue = (HyprMXConfig) cfg2.get(vic);
            if (hyprValue == null) {
                return false;
            }
            if (value.equals(hyprValue)) {
                continue;
            }
            return false;
        } while (true);
    }

    void startInit(int seq, Activity activity) {
        getTaskScheduler().checkThread();
        logger.debug("init");
        // Returning here also skips posting the next InitTimeoutTask, so the periodic re-init
        // stops while an offer shows. ResetTask later re-runs init once through ResumeShowTask.
        if (showing) {
            logger.debug("hyprmx - init - skip while showing offer");
            return;
        } else if (!sdkFound) {
            logger.debug("sdk is not found");
            return;
        }
        // This is set before the wrapper actually initializes, so fire only requires that an init
        // cycle has started.
        initialized = true;
        Iterator it = configs.values().iterator();
        // Takes the first value in HashMap order, which HashMap does not define, so with several
        // vics any one config may drive init. If the map is empty, the previous currentConfig is
        // kept.
        if (it.hasNext()) {
            currentConfig = (HyprMXConfig) it.next();
        }
        mainHandler.post(new InitRunnable(this, activity));
        // The interval is in seconds, so the default of 60 becomes a 60000 ms delay before the
        // next check.
        getTaskScheduler().postDelayed(new InitTimeoutTask(this, seq, activity), currentConfig.getAvailabilityCheckInterval() * 1000);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void initWrapper() {
        if (sdkFound) {
            try {
                // Each lookup that fails returns early, leaving later method fields and the instance
                // null; the init and show tasks then do nothing.
                wrapperClass = Class.forName("com.obrorio.android.hyprmx.l");
            } catch (ClassNotFoundException e) {
                logger.debug("HyprMXWrapperClass wrapper class not found");
                return;
            }
            try {
                initMethod = wrapperClass.getMethod("init", Context.class, HyprMXManager.class, HyprMXConfig.class);
            } catch (NoSuchMethodException e) {
                logger.debug("initMethod method not found");
                return;
            }
            try {
                showMethod = wrapperClass.getMethod("show", HyprMXManager.class, Context.class);
            } catch (NoSuchMethodException e) {
                logger.debug("showMethod method not found");
                return;
            }
            try {
                // Any failure to construct the wrapper is logged and leaves wrapperInstance null,
                // so InitRunnable, ShowTask and ResumeShowTask all skip.
                wrapperInstance = wrapperClass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                logger.warn(e.getMessage());
                logger.logException(e);
            } catch (IllegalAccessException e) {
                logger.warn(e.getMessage());
                logger.logException(e);
            } catch (InvocationTargetException e) {
                logger.warn(e.getMessage());
                logger.logException(e);
            } catch (NoSuchMethodException e) {
                logger.warn(e.getMessage());
                logger.logException(e);
            }
        } else {
            logger.warn("Could not find HyprMXWrapper class");
        }
    }

    protected static Dispatcher getTaskScheduler() {
        return Dispatcher.getInstance();
    }

    // Clears the showing flag and re-initializes the wrapper once an offer is closed.
    public static class ShowRetry {
        final HyprMXManager manager;

        ShowRetry(HyprMXManager manager) {
            this.manager = manager;
        }

        public void scheduleReset() {
            // The reset goes through the same Dispatcher that runs startInit, rather than changing
            // the showing flag directly from the activity's callback.
            HyprMXManager.getTaskScheduler().post(new ResetTask(this));
        }
    }
}
