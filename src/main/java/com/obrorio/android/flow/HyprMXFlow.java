package com.obrorio.android.flow;

import com.obrorio.android.hyprmx.HyprMXActivity;
import com.obrorio.android.hyprmx.HyprMXManager;

/**
 * Shows a HyprMX offer in HyprMXActivity; over when that closes, or at once when the offer is
 * gone by the time it is fired.
 */
final class HyprMXFlow extends ActivityFlow {
    private final HyprMXManager manager;
    private final String vic;

    HyprMXFlow(HyprMXManager manager, String vic) {
        super(HyprMXActivity.class);
        this.manager = manager;
        this.vic = vic;
    }

    @Override
    boolean start() {
        if (!manager.isAvailable(vic)) {
            return false;
        }
        manager.fire(vic);
        return true;
    }
}
