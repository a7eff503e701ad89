/*
 * Stand-in for the HyprMX ad SDK's presentation (an ad SDK not served here). prepare answers on the
 * main looper whether offers are available; show plays the offer: the person completes it (the
 * first reward set, at most its max) or cancels it, as the switches say.
 */
package com.hyprmx.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;

import java.util.ArrayList;
import java.util.List;

public class HyprMXPresentation {

    /** Whether the ad server has offers for the next prepare. */
    public static boolean offersAvailable = true;
    /** Whether the person watches the next offer to its end. */
    public static boolean completeOffers = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private List<HyprMXReward> rewards = new ArrayList<>();
    private boolean prepared;

    public void prepare(final OfferHolder.OnOffersAvailableResponseReceivedListener listener) {
        final boolean available = offersAvailable && HyprMXHelper.getInstance() != null;
        main.post(new Runnable() {
            public void run() {
                prepared = available;
                if (available) listener.onOffersAvailable(new OffersAvailableResponse());
                else listener.onNoOffersAvailable(new OffersAvailableResponse());
            }
        });
    }

    public void show(Context context) {
        if (!(context instanceof HyprMXHelper.HyprMXListener)) return;
        final HyprMXHelper.HyprMXListener listener = (HyprMXHelper.HyprMXListener) context;
        final boolean complete = completeOffers;
        main.post(new Runnable() {
            public void run() {
                if (!prepared || rewards.isEmpty()) {
                    listener.onNoContentAvailable();
                    return;
                }
                prepared = false;
                HyprMXReward reward = rewards.get(0);
                Offer offer = new Offer(reward.title, Math.min(Math.round(reward.value), reward.max));
                if (complete) listener.onOfferCompleted(offer);
                else listener.onOfferCancelled(offer);
            }
        });
    }

    public void setRewards(List rewards) {
        this.rewards = new ArrayList<HyprMXReward>(rewards);
    }

    public boolean isEnabled() {
        return prepared;
    }
}
