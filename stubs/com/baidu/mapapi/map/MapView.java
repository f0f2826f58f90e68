// Plain stand-in for the Baidu map SDK (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

/**
 * A plain frame (no tiles are drawn) that owns one BaiduMap and a ZoomControls child. Views added with
 * MapViewLayoutParams in map mode are laid out with their bottom centre at their point, projected
 * (Web Mercator, 256 px tiles) around the map centre at the current zoom.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        ZoomControls zoomControls = new ZoomControls(context);
        addView(zoomControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Used by BaiduMap.clear(). */
    void removeMarkerViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getLayoutParams() instanceof MapViewLayoutParams) {
                removeViewAt(i);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        MapStatus status = map.getMapStatus();
        double scale = 256 * Math.pow(2, status.zoom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child.getLayoutParams() instanceof MapViewLayoutParams)) {
                continue;
            }
            MapViewLayoutParams params = (MapViewLayoutParams) child.getLayoutParams();
            if (params.position == null || params.layoutMode != MapViewLayoutParams.ELayoutMode.mapMode) {
                continue;
            }
            double dx = (worldX(params.position) - worldX(status.target)) * scale;
            double dy = (worldY(params.position) - worldY(status.target)) * scale;
            int x = (right - left) / 2 + (int) Math.max(-1e7, Math.min(1e7, dx));
            int y = (bottom - top) / 2 + (int) Math.max(-1e7, Math.min(1e7, dy));
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            child.layout(x - width / 2, y - height, x - width / 2 + width, y);
        }
    }

    private static double worldX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double worldY(LatLng point) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, point.latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }
}
