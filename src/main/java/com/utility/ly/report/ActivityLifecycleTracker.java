/*
 * Turns trim-memory and activity-start callbacks into background and foreground calls on one
 * AppStateListener. It hears both signals only when it is registered both as activity lifecycle
 * callbacks and as component callbacks. All other lifecycle and configuration callbacks are left
 * empty.
 */
package com.utility.ly.report;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Tells the listener when the whole app goes to background (all of its UI hidden) and when it comes
 * back (the next activity start after that), once for each change.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private final AppStateListener listener;
    /**
     * Makes repeated signals no-ops. Two UI_HIDDEN trims in a row give one background call, and an
     * activity start with no earlier hide gives no foreground call.
     */
    private boolean inBackground = false;

    public ActivityLifecycleTracker(AppStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only UI_HIDDEN counts. Any other trim level is ignored, including harsher ones that
        // arrive while the app is already hidden.
        if (level == TRIM_MEMORY_UI_HIDDEN && !inBackground) {
            inBackground = true;
            listener.onEnterBackground();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first activity start after a hide reports foreground. Later starts find the
        // flag already cleared.
        if (inBackground) {
            inBackground = false;
            listener.onEnterForeground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
