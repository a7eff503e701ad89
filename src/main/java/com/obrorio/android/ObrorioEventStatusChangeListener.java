package com.obrorio.android;

public interface ObrorioEventStatusChangeListener {
    /**
     * Called on the main thread.
     */
    void statusChanged(ObrorioEvent event, TPEventStatus status);
}
