/*
 * Wraps the merged config text as a value. copy builds a new instance around the same string, and
 * equals and hashCode follow that string, so two instances with null text are equal and hash to 0.
 */
package com.obrorio.android.webview;

/**
 * What the brain is handed as "config": the merged config as JSON text.
 */
public final class Config {
    private final String mergedConfig;

    public Config(String mergedConfig) {
        this.mergedConfig = mergedConfig;
    }

    public Config copy() {
        return new Config(mergedConfig);
    }

    public String getMergedConfig() {
        return mergedConfig;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Config && (mergedConfig == null ? ((Config) o).mergedConfig == null
                : mergedConfig.equals(((Config) o).mergedConfig));
    }

    @Override
    public int hashCode() {
        return mergedConfig == null ? 0 : mergedConfig.hashCode();
    }
}
