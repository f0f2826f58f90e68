// Plain stand-in for Umeng's UmengUpdateListener, written from the app's use
// (status 0 = an update, 1 = no update, 3 = time out).
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
