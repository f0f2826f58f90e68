// Plain stand-in for the Baidu map SDK (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map state behind one MapView: centre and zoom (kept between the min and max levels), the my-location
 * layer, the overlays added by the overlay utils and the marker click listener. Status changes apply at once
 * (animateMapStatus does not animate).
 */
public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;

    private final MapView mapView;
    /** The SDK's usual starting view (Beijing, zoom 12) until the app moves the map. */
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled;
    private final List<Object> overlays = new ArrayList<Object>();
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public MapStatus getMapStatus() {
        return new MapStatus(target, zoom);
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        mapView.requestLayout();
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    /** The last data given to setMyLocationData, or null. */
    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Called by the overlay utils (overlayutil) when they add themselves to the map. */
    public void addOverlay(Object overlay) {
        overlays.add(overlay);
    }

    /** The overlays on the map, oldest first (read-only). */
    public List<Object> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    /** Removes every overlay and every marker view placed on the MapView; the my-location layer stays. */
    public void clear() {
        overlays.clear();
        mapView.removeMarkerViews();
    }
}
