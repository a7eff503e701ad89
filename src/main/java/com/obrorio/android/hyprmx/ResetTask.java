/*
 * Posted through the Dispatcher by ShowRetry. It clears the manager's showing flag so startInit
 * proceeds again, then queues one init on the main looper.
 */
package com.obrorio.android.hyprmx;

final class ResetTask implements Runnable {
    final HyprMXManager.ShowRetry retry;

    ResetTask(HyprMXManager.ShowRetry retry) {
        this.retry = retry;
    }

    @Override
    public final void run() {
        retry.manager.showing = false;
        retry.manager.mainHandler.post(new ResumeShowTask(this));
    }
}
