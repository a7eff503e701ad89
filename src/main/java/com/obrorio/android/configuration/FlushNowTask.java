package com.obrorio.android.configuration;

import com.obrorio.android.util.Dispatcher;

/**
 * Flushes at once and drops the scheduled flush.
 */
final class FlushNowTask extends FlushTask {
    FlushNowTask(Configuration.Saver saver) {
        super(saver);
    }

    @Override
    public void run() {
        Dispatcher.getInstance().removeTask(saver.flushTask);
        super.run();
    }
}
