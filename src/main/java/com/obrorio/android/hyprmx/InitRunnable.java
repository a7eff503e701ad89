/*
 * Runs on the main looper after startInit posts it, calling the wrapper's init with the activity
 * captured at post time. It uses the manager's currentConfig as it stands when the task runs.
 * Exceptions thrown inside init arrive wrapped in InvocationTargetException and are only logged.
 * The next InitTimeoutTask then tries again.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;

final class InitRunnable implements Runnable {
    private HyprMXManager manager;
    private Activity activity;

    InitRunnable(HyprMXManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Without the wrapper (class or a method not found) initWrapper leaves the instance null.
        if (manager.wrapperInstance == null) {
            return;
        }
        try {
            manager.logger.debug("init " + String.valueOf(manager.initMethod));
            manager.initMethod.invoke(manager.wrapperInstance, activity, manager, manager.currentConfig);
        } catch (IllegalAccessException e) {
            manager.logger.logException(e);
        } catch (InvocationTargetException e) {
            manager.logger.logException(e);
        }
    }
}
