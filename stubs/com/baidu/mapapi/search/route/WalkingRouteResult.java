// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

/** Answer of a walking route search (the app never asks for one). */
public class WalkingRouteResult extends SearchResult {
}
