/*
 * Reads AppTelsInfo rows through DroidParts' EntityManager, which the constructor binds to the
 * AppTelsInfo class. Rows can be looked up by companyID, or the whole table can be read.
 */
package com.taltanix.daijia.consumer.client365.db;

import android.content.Context;

import com.taltanix.daijia.consumer.client365.data.AppTelsInfo;

import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class AppTelsInfoEntityManager extends EntityManager<AppTelsInfo> {

    /**
     * 创建EntityManager实例并指定要操作的实体类
     *
     * @param ctx
     */
    public AppTelsInfoEntityManager(Context ctx) {
        super(AppTelsInfo.class, ctx);
    }

    public AppTelsInfo findOne(Long companyID) {
       // Matches on the companyID column. If several rows share the id, only the first row read is
       // returned.
       return  readFirst(select().where("companyID", Is.EQUAL, companyID));

    }
    public List<AppTelsInfo> findAll(){
        return readAll(select());
    }
}
