package io.dcloud.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of open native pages, newest on top.
 */
public class AppManager {

    private static final Stack<Activity> activityStack = new Stack<>();

    public static void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Removes the page from the stack, finishing it if it is not already.
     */
    public static void finishActivity(Activity activity) {
        activityStack.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * The newest page that is still open, or null.
     */
    public static Activity currentActivity() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }
}
