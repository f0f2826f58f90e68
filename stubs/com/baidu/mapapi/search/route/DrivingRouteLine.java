// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

/** A driving route; in this stand-in the straight line from the start to the terminal. */
public class DrivingRouteLine {
    private final LatLng start;
    private final LatLng terminal;
    private final int distance;

    DrivingRouteLine(LatLng start, LatLng terminal, int distance) {
        this.start = start;
        this.terminal = terminal;
        this.distance = distance;
    }

    public LatLng getStartLocation() {
        return start;
    }

    public LatLng getTerminalLocation() {
        return terminal;
    }

    /** Length in metres. */
    public int getDistance() {
        return distance;
    }
}
