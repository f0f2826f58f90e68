// Plain stand-in for Umeng's UmengUpdateAgent, written from the app's calls: there is no update
// server, so a check (update or forceUpdate) reports "no update" (status 1) to the listener set,
// on the main thread.
// showUpdateDialog shows the response's text in an AlertDialog.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static final int NO_UPDATE = 1;

    private static UmengUpdateListener listener;

    /** No network is checked here, so the setting changes nothing. */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        check();
    }

    public static void forceUpdate(Context context) {
        check();
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(response == null ? "" : response.text)
                .setPositiveButton("确定", null)
                .show();
    }

    private static void check() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(NO_UPDATE, null);
                }
            }
        });
    }
}
