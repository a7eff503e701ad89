package com.obrorio.android.flow;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.util.Dispatcher;

/**
 * A flow shown in an activity of its own: it asks its player on the dispatcher thread to start
 * that activity, and is over when the activity is gone (or when none was started).
 */
abstract class ActivityFlow extends Flow implements Application.ActivityLifecycleCallbacks {
    private final Class<? extends Activity> activityClass;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application application;
    private Runnable done;

    ActivityFlow(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Runs on the dispatcher thread; false when no activity was started.
     */
    abstract boolean start();

    @Override
    void show(Activity activity, Runnable done) {
        this.done = done;
        application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(this);
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (!start()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void finish() {
        Runnable d = done;
        done = null;
        application.unregisterActivityLifecycleCallbacks(this);
        if (d != null) d.run();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activityClass.isInstance(activity) && activity.isFinishing()) finish();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
