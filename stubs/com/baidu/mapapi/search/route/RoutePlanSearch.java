// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.Places;
import com.baidu.mapapi.utils.DistanceUtil;

/**
 * Driving routes as one straight line from the start to the terminal. Ends without a usable point (missing,
 * or NaN as from a JSON null) give RESULT_NOT_FOUND. The answer reaches the listener later on the main thread,
 * unless the search was destroyed meanwhile.
 */
public class RoutePlanSearch {
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public void drivingSearch(DrivingRoutePlanOption option) {
        DrivingRouteLine line = null;
        if (usable(option.from) && usable(option.to)) {
            LatLng start = option.from.location;
            LatLng terminal = option.to.location;
            line = new DrivingRouteLine(start, terminal, (int) Math.round(DistanceUtil.getDistance(start, terminal)));
        }
        final DrivingRouteResult result = new DrivingRouteResult(line);
        Places.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    private static boolean usable(PlanNode node) {
        return node != null && node.location != null
                && !Double.isNaN(node.location.latitude) && !Double.isNaN(node.location.longitude)
                && !Double.isInfinite(node.location.latitude) && !Double.isInfinite(node.location.longitude);
    }
}
