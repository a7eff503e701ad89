package com.obrorio.android.adcolony;

/**
 * Offer partners' callbacks into the SDK. Only the reward callback is used.
 */
public final class AdColonyManager {
    private AdColonyManager() {
    }

    /**
     * A finished offer's reward: its title (reward id) and amount.
     */
    public interface OfferCallback {
        void onReward(String title, int value);
    }
}
