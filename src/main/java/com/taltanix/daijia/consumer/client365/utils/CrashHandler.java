package com.taltanix.daijia.consumer.client365.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception and hands it on to the handler that was the default before. Every
 * screen creates one; only the first installs itself.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static boolean installed;

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        synchronized (CrashHandler.class) {
            if (installed) {
                previous = null;
                return;
            }
            installed = true;
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
