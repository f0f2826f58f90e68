package com.taltanix.daijia.consumer.client365.data;

import java.io.Serializable;

/**
 * A driver as the server sends it (parsed with Gson; passed between screens as an extra).
 */
public class Driver implements Serializable {

    private static final long serialVersionUID = 1L;

    public long driverId;
    public String driverName;
    /* 工号 */
    public String driverUserName;
    public String driverHead;
    /* 0 空闲, 1 忙碌 */
    public int driverStatus;
    public Double driverStar;
    public double driverLat;
    public double driverLng;
    /* 代驾次数 */
    public int driverTimes;
    /* 驾龄 */
    public int driverJialing;
    /* 如 "1.2公里" 或 "850米" */
    public String driverDistance;
    /* 距离（米） */
    public double driverMeter;
}
