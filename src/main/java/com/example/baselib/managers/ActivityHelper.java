/*
 * Process-wide singleton that holds the open activities in the order they were added. BaseActivity
 * adds and removes entries, and exitApp finishes them all. Every method synchronizes on the
 * instance.
 */
package com.example.baselib.managers;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的Activity，用于退出应用
 */
public class ActivityHelper {

    private static final ActivityHelper instance = new ActivityHelper();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityHelper getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有打开的Activity
     */
    public synchronized void exitApp() {
        // The loop walks a copy, so a removeActivity reached while finishing cannot change the
        // list under the loop.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }
}
