/*
 * Runs on the main looper after an offer closes. It re-invokes the wrapper's init with the
 * manager's activity and currentConfig, which prepares a fresh presentation. It does nothing if no
 * wrapper instance was built, and it does not restart the periodic InitTimeoutTask cycle.
 */
package com.obrorio.android.hyprmx;

import java.lang.reflect.InvocationTargetException;

final class ResumeShowTask implements Runnable {
    private ResetTask task;

    ResumeShowTask(ResetTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.retry.manager.wrapperInstance == null) {
            return;
        }
        try {
            task.retry.manager.initMethod.invoke(task.retry.manager.wrapperInstance, task.retry.manager.activity, task.retry.manager, task.retry.manager.currentConfig);
        } catch (IllegalAccessException e) {
            task.retry.manager.logger.logException(e);
        } catch (InvocationTargetException e) {
            task.retry.manager.logger.logException(e);
        }
    }
}
