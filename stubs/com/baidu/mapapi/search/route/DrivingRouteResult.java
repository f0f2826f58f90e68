// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

/** The routes found; when none, error is RESULT_NOT_FOUND and getRouteLines() is null. */
public class DrivingRouteResult extends SearchResult {
    private final List<DrivingRouteLine> routeLines;

    DrivingRouteResult(DrivingRouteLine line) {
        routeLines = line != null ? Collections.singletonList(line) : null;
        error = line != null ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND;
    }

    public List<DrivingRouteLine> getRouteLines() {
        return routeLines;
    }
}
