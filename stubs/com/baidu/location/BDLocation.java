// Plain stand-in for the Baidu location SDK (no published source recalled or read: written from the app's callers).
package com.baidu.location;

/** One location report. Its type says whether it is a fix (TypeGpsLocation) or a failure. */
public class BDLocation {
    /** A fix from the device's positioning (the type this stand-in reports for every fix). */
    public static final int TypeGpsLocation = 61;
    /** No usable fix: the device knows no location. */
    public static final int TypeCriteriaException = 62;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float direction;

    BDLocation(int locType, double latitude, double longitude, float radius, float direction) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.direction = direction;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** Bearing in degrees. */
    public float getDirection() {
        return direction;
    }
}
