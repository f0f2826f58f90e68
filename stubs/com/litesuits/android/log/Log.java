// Replacement for LiteSuits' Log, written from the app's calls: d(tag, msg) goes to android.util.Log.
package com.litesuits.android.log;

public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
