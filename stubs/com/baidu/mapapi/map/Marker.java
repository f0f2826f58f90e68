// Plain stand-in for the Baidu map SDK (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.map;

/** A marker on the map; only the parameter type of OnMarkerClickListener here (this stand-in draws none). */
public class Marker {
    Marker() {
    }
}
