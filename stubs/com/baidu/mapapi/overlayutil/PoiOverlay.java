// Plain stand-in for the Baidu map SDK's overlay utilities (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;

/**
 * An overlay of points of interest. The app only subclasses it (DriverOverlay places its own marker views)
 * and gives it no points, so there is nothing to add or span.
 */
public class PoiOverlay {
    public PoiOverlay(BaiduMap baiduMap) {
    }

    /** Fits the map to the overlay's points; with none, the map status stays as it is. */
    public void zoomToSpan() {
    }
}
