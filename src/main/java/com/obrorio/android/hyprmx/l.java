/*
 * Makes the direct SDK calls. init sets up the SDK singleton, builds a new presentation, starts
 * its offer preparation with an OffersListener and sets a single reward. show opens HyprMXActivity
 * when offers are flagged as available. The presentation is static, HyprMXActivity reads it
 * through getPresentation, and each init replaces it.
 */
package com.obrorio.android.hyprmx;

import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.HyprMXReward;
import com.obrorio.android.Obrorio;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.Dispatcher;

import java.util.ArrayList;
import java.util.List;

// Loaded by name through reflection from HyprMXManager, which calls init and show.
public class l {
    private HyprMXConfig config;
    private String cacheKey;
    /**
     * Static, so only the first setup in the process skips resetInstance.
     */
    private static boolean firstInit = true;

    Logger logger;
    Boolean offersAvailable;
    private static HyprMXPresentation presentation;

    public l() {
        logger = Logger.root().child(this);
    }

    public static HyprMXPresentation getPresentation() {
        return presentation;
    }

    public void init(Context context, HyprMXManager manager, HyprMXConfig config) {
        String newCacheKey = config.getDistributorId() + config.getPropertyId() + Obrorio.getSid();
        logger.debug("hyprmx - cachekey " + newCacheKey + " global " + cacheKey);
        // The SDK singleton is rebuilt when the distributor id, property id or session id changes,
        // or when none exists. For example, a new property id yields a new key, which resets the
        // old instance and creates one with the new ids.
        if (!newCacheKey.equals(cacheKey) || HyprMXHelper.getInstance() == null) {
            if (!firstInit && HyprMXHelper.getInstance() != null) {
                logger.debug("hyprmx - resetInstance");
                HyprMXHelper.resetInstance();
            }
            firstInit = false;
            HyprMXHelper.getInstance(context,
                    config.getDistributorId(),
                    config.getPropertyId(),
                    Obrorio.getSid());
            cacheKey = newCacheKey;
        } else {
            HyprMXHelper.getInstance();
        }
        logger.debug("hyprmx - getInstance " + HyprMXHelper.getInstance());

        presentation = new HyprMXPresentation();
        presentation.prepare(new OffersListener(this, manager));

        // Float.valueOf throws NumberFormatException when currency_value is absent (the default is
        // empty) or not numeric. init then ends after prepare has already started.
        HyprMXReward reward = new HyprMXReward(0,
                Float.valueOf(config.getCurrencyValue()),
                config.getCurrencyMax(),
                config.getCurrencyTitle(),
                -1);
        List<HyprMXReward> rewards = new ArrayList<>();
        rewards.add(reward);
        presentation.setRewards(rewards);
    }

    public void show(HyprMXManager manager, Context context) {
        // offersAvailable is a Boolean and is unboxed here. While it is still null this throws
        // NullPointerException, which ShowTask logs.
        if (offersAvailable) {
            Intent intent = new Intent(context, HyprMXActivity.class);
            context.startActivity(intent);
            getTaskScheduler().post(new ShowStartedTask(this, manager));
        } else {
            logger.warn("hyprmx - no offers to show");
        }
    }

    public static Dispatcher getTaskScheduler() {
        return Dispatcher.getInstance();
    }
}
