package com.taltanix.daijia.consumer.client365.adapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Keeps the open screens, so that logging out can finish every one of them.
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Adds a screen once; screens that have finished since are dropped, so none is held for ever.
     */
    public synchronized void addActivity(Activity activity) {
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a != activity && (a.isFinishing() || a.isDestroyed())) {
                it.remove();
            }
        }
        if (!activityStack.contains(activity)) {
            activityStack.push(activity);
        }
    }

    /**
     * Finishes every held screen that is still open, then forgets them all.
     */
    public synchronized void finishAllActivity() {
        List<Activity> activities = new ArrayList<Activity>(activityStack);
        activityStack.clear();
        for (Activity a : activities) {
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
    }
}
