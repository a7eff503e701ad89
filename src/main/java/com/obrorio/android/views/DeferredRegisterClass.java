package com.obrorio.android.views;

/** Replays a queued registerClass call on its owner. */
final class DeferredRegisterClass implements Runnable {
    private final DeferredViewManager owner;
    private final Class clazz;

    DeferredRegisterClass(DeferredViewManager owner, Class clazz) {
        this.owner = owner;
        this.clazz = clazz;
    }

    @Override
    public void run() {
        owner.registerClass(clazz);
    }
}
