// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.Places;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Nearby search against the stand-in place list: the places whose name contains the keyword, nearest to
 * the option's location first (no radius limit). The answer reaches the listener later on the main thread.
 */
public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public void searchNearby(PoiNearbySearchOption option) {
        LatLng from = option.location != null ? option.location : new LatLng(0, 0);
        String keyword = option.keyword != null ? option.keyword.trim().toLowerCase() : "";
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (Places.Place place : Places.byDistance(from)) {
            if (place.name.toLowerCase().contains(keyword)) {
                found.add(place.toPoiInfo());
            }
        }
        final PoiResult result = new PoiResult(found);
        Places.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
    }

    /** Releases the search: a pending answer no longer reaches the listener. */
    public void destroy() {
        listener = null;
    }
}
