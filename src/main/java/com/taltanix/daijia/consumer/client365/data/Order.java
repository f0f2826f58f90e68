package com.taltanix.daijia.consumer.client365.data;

import java.io.Serializable;

/**
 * A history order as the server sends it (parsed with Gson; passed between screens as an extra).
 */
public class Order implements Serializable {

    private static final long serialVersionUID = 1L;

    public long orderId;
    public long orderDriverId;
    public String orderNumber;
    public double orderTotalCost;
    public String orderBookAddress;
    public String orderTargetAddress;
    /* 预约时间（毫秒） */
    public long orderBookTime;
    /* 是否已评价 */
    public boolean orderIsRate;
    public String orderDriverName;
    public String orderDriverHead;
    public double orderDriverStar;
    public int orderDriverTimes;
    public int orderDriverJialing;
}
