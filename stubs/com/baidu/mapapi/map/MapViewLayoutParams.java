// Plain stand-in for the Baidu map SDK (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.map;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/** Layout params of a view placed on a MapView at a map point. */
public class MapViewLayoutParams extends FrameLayout.LayoutParams {
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public enum ELayoutMode {
        mapMode, absoluteMode
    }

    final LatLng position;
    final ELayoutMode layoutMode;

    MapViewLayoutParams(int width, int height, LatLng position, ELayoutMode layoutMode) {
        super(width, height);
        this.position = position;
        this.layoutMode = layoutMode;
    }

    public static class Builder {
        private int width = WRAP_CONTENT;
        private int height = WRAP_CONTENT;
        private LatLng position;
        private ELayoutMode layoutMode = ELayoutMode.mapMode;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder layoutMode(ELayoutMode layoutMode) {
            this.layoutMode = layoutMode;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(width, height, position, layoutMode);
        }
    }
}
