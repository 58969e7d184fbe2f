/*
 * Keeps one static count of resumed activities, raised in onActivityResumed and lowered in
 * onActivityPaused, and isForeground reads it from anywhere. The other lifecycle callbacks are
 * required by the interface and do nothing.
 */
package in.normeto.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's resumed activities. MyApplicationUtil registers it for every activity, so the
 * app is in the foreground while at least one of its activities is resumed.
 */
public class AppForegroundDetectorUtil implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so every instance and every caller share one count; it is 0 before any activity
     * resumes.
     */
    private static int resumedActivities = 0;

    public static boolean isForeground() {
        // Android pauses the old activity before resuming the next one, so while moving from A to
        // B the count goes 1, 0, 1, and a check made in between reads false.
        return resumedActivities > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
}
