package com.taltanix.daijia.consumer.client365.data;

import android.content.Context;

import org.droidparts.annotation.serialize.JSON;
import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.droidparts.persist.serializer.JSONSerializer;
import org.json.JSONObject;

/**
 * The logged-in member, stored in SQLite; the server's JSON keys equal the column names.
 * Keys that are missing or null leave the field at its default.
 */
@Table(name = "member")
public class Member extends Entity {

    private static final long serialVersionUID = 1L;

    @JSON(key = "memberID", optional = true)
    @Column(name = "memberID")
    public long memberID;

    @JSON(key = "memberCompanyId", optional = true)
    @Column(name = "memberCompanyId")
    public long memberCompanyId;

    @JSON(key = "memberName", optional = true)
    @Column(name = "memberName", nullable = true)
    public String memberName;

    /* "先生" 或 "女士" */
    @JSON(key = "memberGender", optional = true)
    @Column(name = "memberGender", nullable = true)
    public String memberGender;

    /* 车牌号 */
    @JSON(key = "memberCarId", optional = true)
    @Column(name = "memberCarId", nullable = true)
    public String memberCarId;

    /* 常用目的地 */
    @JSON(key = "memberUsual", optional = true)
    @Column(name = "memberUsual", nullable = true)
    public String memberUsual;

    @JSON(key = "memberHead", optional = true)
    @Column(name = "memberHead", nullable = true)
    public String memberHead;

    @JSON(key = "memberCanSign", optional = true)
    @Column(name = "memberCanSign")
    public boolean memberCanSign;

    /* "个人用户", "VIP用户" 或 "企业用户" */
    @JSON(key = "memberType", optional = true)
    @Column(name = "memberType", nullable = true)
    public String memberType;

    @JSON(key = "memberBalance", optional = true)
    @Column(name = "memberBalance", nullable = true)
    public String memberBalance;

    /**
     * The member read from the server's JSON, or null when it cannot be read.
     */
    public static Member fromJson(JSONObject jo, Context ctx) {
        try {
            return new JSONSerializer<Member>(Member.class, ctx).deserialize(jo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
