package com.taltanix.daijia.consumer.client365.data;

import android.content.Context;

import org.droidparts.annotation.serialize.JSON;
import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.droidparts.persist.serializer.JSONSerializer;
import org.json.JSONObject;

/**
 * A company's phone number for a city, stored in SQLite; the server's JSON keys equal the column
 * names. Keys that are missing or null leave the field at its default.
 */
@Table(name = "app_tels_info")
public class AppTelsInfo extends Entity {

    private static final long serialVersionUID = 1L;

    @JSON(key = "companyID", optional = true)
    @Column(name = "companyID")
    public long companyID;

    /* 如 "杭州市" */
    @JSON(key = "city", optional = true)
    @Column(name = "city", nullable = true)
    public String city;

    @JSON(key = "tel", optional = true)
    @Column(name = "tel", nullable = true)
    public String tel;

    /* 总公司号码 */
    @JSON(key = "isMain", optional = true)
    @Column(name = "isMain")
    public boolean isMain;

    /**
     * The entry read from the server's JSON, or null when it cannot be read.
     */
    public static AppTelsInfo fromJson(JSONObject jo, Context ctx) {
        try {
            return new JSONSerializer<AppTelsInfo>(AppTelsInfo.class, ctx).deserialize(jo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
