// Plain stand-in for Alipay's PayTask (billing), written from the app's calls: pay() answers
// unpaid (resultStatus 6001, the user cancelled) unless a test has called succeedNextPayment(),
// which makes only the next payment succeed (9000). No app code calls succeedNextPayment().
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static boolean succeedNext;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: the next pay() succeeds; later ones answer unpaid again. */
    public static synchronized void succeedNextPayment() {
        succeedNext = true;
    }

    private static synchronized boolean takeSuccess() {
        boolean success = succeedNext;
        succeedNext = false;
        return success;
    }

    public String pay(String orderInfo) {
        if (takeSuccess()) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
