package com.obrorio.android.hyprmx;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;

/**
 * Hears from the SDK (on the main thread) whether the prepared presentation has offers; the
 * wrapper keeps the answer for show, the manager's configs get it on the Dispatcher thread.
 */
final class OffersListener implements OfferHolder.OnOffersAvailableResponseReceivedListener {
    private final l wrapper;
    private final HyprMXManager manager;

    OffersListener(l wrapper, HyprMXManager manager) {
        this.wrapper = wrapper;
        this.manager = manager;
    }

    @Override
    public void onOffersAvailable(OffersAvailableResponse response) {
        setAvailable(true);
    }

    @Override
    public void onNoOffersAvailable(OffersAvailableResponse response) {
        setAvailable(false);
    }

    @Override
    public void onError(int code) {
        wrapper.logger.warn("hyprmx - offers error " + code);
        setAvailable(false);
    }

    private void setAvailable(final boolean available) {
        wrapper.logger.debug("hyprmx - offers available " + available);
        wrapper.offersAvailable = available;
        l.getTaskScheduler().post(new Runnable() {
            @Override
            public void run() {
                manager.setAvailable(available);
            }
        });
    }
}
