/*
 * Reads CurrentOrder rows through DroidParts' EntityManager, which the constructor binds to the
 * CurrentOrder class. Rows can be looked up by orderID, or the whole table can be read.
 */
package com.taltanix.daijia.consumer.client365.db;

import android.content.Context;

import com.taltanix.daijia.consumer.client365.data.CurrentOrder;

import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class CurrentOrderEntityManager extends EntityManager<CurrentOrder> {

    /**
     * 创建EntityManager实例并指定要操作的实体类
     *
     * @param ctx
     */
    public CurrentOrderEntityManager(Context ctx) {
        super(CurrentOrder.class, ctx);
    }

    public CurrentOrder findOne(Long orderID) {
        // Filters on the orderID column. When several rows match, they collapse to the first one
        // read.
        return  readFirst(select().where("orderID", Is.EQUAL, orderID));
    }
    public List<CurrentOrder> findAll(){
        return readAll(select());
    }
}
