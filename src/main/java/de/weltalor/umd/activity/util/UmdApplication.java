package de.weltalor.umd.activity.util;

import android.app.Application;

/**
 * The application: counts the resumed screens, so the app knows whether one of them is visible.
 */
public class UmdApplication extends Application {

    private static int resumedActivities;

    public static synchronized void activityResumed() {
        resumedActivities++;
    }

    public static synchronized void activityPaused() {
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    /**
     * @return true while a screen of the app is resumed.
     */
    public static synchronized boolean isActivityVisible() {
        return resumedActivities > 0;
    }

    /**
     * @return true while the app is in the foreground, that is while one of its screens is resumed.
     */
    public static boolean isInForeground() {
        return isActivityVisible();
    }
}
