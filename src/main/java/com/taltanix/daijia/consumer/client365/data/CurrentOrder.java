package com.taltanix.daijia.consumer.client365.data;

import android.content.Context;

import org.droidparts.annotation.serialize.JSON;
import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.droidparts.persist.serializer.JSONSerializer;
import org.json.JSONObject;

import java.util.Date;

/**
 * One of today's orders, cached in SQLite; the server's JSON keys equal the column names.
 * orderBookTime comes as epoch milliseconds. Keys that are missing or null leave the field at its
 * default.
 */
@Table(name = "current_order")
public class CurrentOrder extends Entity {

    private static final long serialVersionUID = 1L;

    @JSON(key = "orderID", optional = true)
    @Column(name = "orderID")
    public long orderID;

    /* null until a driver takes the order */
    @JSON(key = "orderDriverId", optional = true)
    @Column(name = "orderDriverId", nullable = true)
    public Long orderDriverId;

    @JSON(key = "orderDriverName", optional = true)
    @Column(name = "orderDriverName", nullable = true)
    public String orderDriverName;

    @JSON(key = "orderBookAddress", optional = true)
    @Column(name = "orderBookAddress", nullable = true)
    public String orderBookAddress;

    @JSON(key = "orderNumber", optional = true)
    @Column(name = "orderNumber", nullable = true)
    public String orderNumber;

    @JSON(key = "orderBookTime", optional = true)
    @Column(name = "orderBookTime", nullable = true)
    public Date orderBookTime;

    /**
     * The order read from the server's JSON, or null when it cannot be read.
     */
    public static CurrentOrder fromJson(JSONObject jo, Context ctx) {
        try {
            return new JSONSerializer<CurrentOrder>(CurrentOrder.class, ctx).deserialize(jo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
