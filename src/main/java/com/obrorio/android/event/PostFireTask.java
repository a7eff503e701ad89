package com.obrorio.android.event;

/**
 * After a fire the status is recalculated (the brain may count fires).
 */
final class PostFireTask implements Runnable {
    private final FireTask fireTask;

    PostFireTask(FireTask fireTask) {
        this.fireTask = fireTask;
    }

    @Override
    public void run() {
        fireTask.event.invalidate("fire");
    }
}
