package com.obrorio.android.core;

import com.obrorio.android.rewards.ConfigUpdateListener;

/**
 * Hands the rewards part of each new config to its listeners.
 */
public interface ConfigSource {
    void addListener(ConfigUpdateListener listener);
}
