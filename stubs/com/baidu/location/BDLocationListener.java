// Plain stand-in for the Baidu location SDK (no published source recalled or read: written from the app's callers).
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
