// Plain stand-in for the Baidu map SDK's overlay utilities (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.utils.DistanceUtil;

/** Shows one driving route line on a map, with overridable start and terminal marker images. */
public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {
    /** The span fitted by zoomToSpan, in pixels. */
    private static final double SPAN_PIXELS = 600;

    private final BaiduMap baiduMap;
    private DrivingRouteLine routeLine;

    public DrivingRouteOverlay(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public BitmapDescriptor getStartMarker() {
        return null;
    }

    public BitmapDescriptor getTerminalMarker() {
        return null;
    }

    public void setData(DrivingRouteLine routeLine) {
        this.routeLine = routeLine;
    }

    /** The route line given to setData, or null. */
    public DrivingRouteLine getData() {
        return routeLine;
    }

    /** Puts this overlay (its route line) on the map; without a route line nothing is added. */
    public void addToMap() {
        if (routeLine != null) {
            baiduMap.addOverlay(this);
        }
    }

    /**
     * Centres the map between the route's ends and picks the largest whole zoom at which the straight
     * distance between them fits in about 600 px (Web Mercator, 256 px tiles; the map clamps the level).
     */
    public void zoomToSpan() {
        if (routeLine == null) {
            return;
        }
        LatLng start = routeLine.getStartLocation();
        LatLng end = routeLine.getTerminalLocation();
        LatLng middle = new LatLng((start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(middle));
        double span = DistanceUtil.getDistance(start, end);
        if (span > 0) {
            double metresPerPixelAtZoom0 = 156543.03 * Math.cos(Math.toRadians(middle.latitude));
            double zoom = Math.floor(Math.log(metresPerPixelAtZoom0 * SPAN_PIXELS / span) / Math.log(2));
            baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo((float) zoom));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
