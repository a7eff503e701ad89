package com.obrorio.android.hyprmx;

import com.obrorio.android.adcolony.AdColonyManager.OfferCallback;

/**
 * The callback HyprMXActivity reports rewards to: passes them on to the callback the manager was
 * given, when there is one.
 */
final class OfferCallbackWrapper implements OfferCallback {
    private final HyprMXManager manager;
    private final OfferCallback callback;

    OfferCallbackWrapper(HyprMXManager manager, OfferCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onReward(String title, int value) {
        manager.logger.debug("hyprmx - reward " + title + " " + value);
        if (callback != null) {
            callback.onReward(title, value);
        }
    }
}
