/*
 * Writes each pending scope's current content from the provider into storage, then clears pending
 * and firstScheduled.
 */
package com.obrorio.android.configuration;

import java.io.IOException;

/**
 * Writes every pending scope to storage.
 */
class FlushTask implements Runnable {
    final Configuration.Saver saver;

    FlushTask(Configuration.Saver saver) {
        this.saver = saver;
    }

    @Override
    public void run() {
        for (Configuration.Scope scope : saver.pending) {
            try {
                saver.storage.put(scope, saver.provider.getScope(scope));
            } catch (IOException e) {
                saver.logger.logException(e);
            }
        }
        saver.pending.clear();
        saver.firstScheduled = null;
    }
}
