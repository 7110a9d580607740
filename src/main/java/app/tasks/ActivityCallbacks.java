/*
 * Ties an OnCompleteListener to one activity. register adds an application-wide lifecycle callback
 * that waits for that activity to stop, then cancels the listener and removes itself, so each
 * registration cancels at most once. All other lifecycle events are ignored.
 */
package app.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import taskapi.OnCompleteListener;

/**
 * Cancels a listener when its activity stops.
 */
public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private final OnCompleteListener listener;

    private ActivityCallbacks(Activity activity, OnCompleteListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static void register(Activity activity, OnCompleteListener listener) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks(activity, listener));
    }

    @Override
    public void onActivityStopped(Activity stopped) {
        // Compared by identity, because the callback receives every activity of the application.
        if (stopped == this.activity) {
            this.listener.cancel();
            // Unregistering keeps the callback, and the activity it references, from staying in
            // the application after use.
            stopped.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
    }
}
