// Plain stand-in for the Baidu map SDK (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
