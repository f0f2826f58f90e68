// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** Answer of a forward geocode (the app never asks for one). */
public class GeoCodeResult extends SearchResult {
}
