/*
 * Reads Member rows through a DroidParts EntityManager bound to the Member class, offering a
 * single lookup by member id.
 */
package com.taltanix.daijia.consumer.client365.db;

import android.content.Context;

import com.taltanix.daijia.consumer.client365.data.Member;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class MemberEntityManager extends EntityManager<Member> {

    /**
     * 创建EntityManager实例并指定要操作的实体类
     *
     * @param ctx
     */
    public MemberEntityManager(Context ctx) {
        super(Member.class, ctx);
    }

    public Member findOne(Long memberID){
        // Matches on the memberID column and returns only the first matching row.
        return readFirst(select().where("memberID", Is.EQUAL, memberID));

    }

}
