// Plain stand-in for the Baidu location SDK (no published source recalled or read: written from the app's callers).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the device's last known location once per start(): later, on the main thread, it reads Android's
 * LocationManager (GPS provider, then network provider) and gives every registered listener a
 * TypeGpsLocation report with that fix's latitude, longitude, accuracy and bearing, or a
 * TypeCriteriaException report (0, 0) when there is none or it may not be read. A report still pending when
 * stop() is called is dropped.
 */
public class LocationClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;
    private boolean reportPending;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
        if (reportPending) {
            return;
        }
        reportPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reportPending = false;
                if (!started) {
                    return;
                }
                BDLocation location = readDevice();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation readDevice() {
        Location fix = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (fix == null) {
                    fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (SecurityException e) {
            fix = null;
        } catch (IllegalArgumentException e) {
            // a device without that provider
        }
        if (fix == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, 0);
        }
        return new BDLocation(BDLocation.TypeGpsLocation, fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(),
                fix.getBearing());
    }
}
