package com.obrorio.android;

/**
 * Whether an event has something to show; value is what the app is sent.
 */
public enum TPEventStatus {
    NO_OFFERS(0),
    HAS_OFFERS(1);

    public final int value;

    TPEventStatus(int value) {
        this.value = value;
    }
}
