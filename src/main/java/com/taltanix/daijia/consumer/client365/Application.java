package com.taltanix.daijia.consumer.client365;

import android.app.Activity;
import android.content.Context;

import com.taltanix.daijia.consumer.client365.adapter.AppManager;

import org.droidparts.Injector;

/**
 * The application: keeps the running instance for {@link #getContext()} and sets up droidparts,
 * whose dependency provider (the database) the manifest names.
 */
public class Application extends android.app.Application {

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // droidparts keeps its provider in static fields. A host that creates the application
        // again in the same process (a test runner) would otherwise keep the old one.
        Injector.tearDown();
        Injector.setUp(this);
    }

    @Override
    public void onTerminate() {
        Injector.tearDown();
        super.onTerminate();
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Hands the screen on to AppManager, which ignores one it already holds.
     */
    public void addActivity(Activity activity) {
        AppManager.getAppManager().addActivity(activity);
    }
}
