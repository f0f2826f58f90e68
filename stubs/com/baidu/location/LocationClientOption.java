// Plain stand-in for the Baidu location SDK (no published source recalled or read: written from the app's callers).
package com.baidu.location;

/** Options of a LocationClient; this stand-in keeps them but reads the device the same way for all. */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    private String coorType;
    private boolean openGps;
    private boolean isNeedAddress;
    private boolean needDeviceDirect;
    private LocationMode locationMode = LocationMode.Hight_Accuracy;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
