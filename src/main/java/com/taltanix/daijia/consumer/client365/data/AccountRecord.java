package com.taltanix.daijia.consumer.client365.data;

import java.io.Serializable;

/**
 * One account record as the server sends it (parsed with Gson; passed between screens as an
 * extra).
 */
public class AccountRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /* 0 消费, 1 充值 */
    public int recordType;
    /* 订单号 (the server's spelling) */
    public String recirdOrderNo;
    /* 流水号 */
    public String recordFollowNo;
    public String recordPayType;
    public double recordMoney;
    /* 时间（毫秒） */
    public Long recordCreated;
    public String recordBalance;
    public String recordMemo;
}
