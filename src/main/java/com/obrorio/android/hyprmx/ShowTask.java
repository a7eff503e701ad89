/*
 * Runs on the main looper after fire posts it, invoking the wrapper's show with the manager and
 * its activity. It returns if no wrapper instance exists, and exceptions from show are logged.
 * Nothing here clears the showing flag that fire set; only ResetTask does.
 */
package com.obrorio.android.hyprmx;

import java.lang.reflect.InvocationTargetException;

final class ShowTask implements Runnable {
    private HyprMXManager manager;

    ShowTask(HyprMXManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (manager.wrapperInstance == null) {
            return;
        }
        try {
            manager.showMethod.invoke(manager.wrapperInstance, manager, manager.activity);
        } catch (IllegalAccessException e) {
            manager.logger.warn(e.getMessage());
            manager.logger.logException(e);
        } catch (InvocationTargetException e) {
            manager.logger.warn(e.getMessage());
            manager.logger.logException(e);
        }
    }
}
