/*
 * Creates the three entity tables on first open and, when the version rises, extends them instead
 * of rebuilding them.
 */
package com.taltanix.daijia.consumer.client365.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.taltanix.daijia.consumer.client365.data.AppTelsInfo;
import com.taltanix.daijia.consumer.client365.data.CurrentOrder;
import com.taltanix.daijia.consumer.client365.data.Member;

import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * The app's SQLite database: one table each for Member, CurrentOrder and AppTelsInfo.
 */
public class DBOpenHelper extends AbstractDBOpenHelper {

    private static final String DB_NAME = "client365.db";
    /**
     * Raising this makes the next open call onUpgrade with the stored and the new version.
     */
    private static final int DB_VERSION = 1;

    public DBOpenHelper(Context ctx) {
        super(ctx, DB_NAME, DB_VERSION);
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        createTables(db, Member.class, CurrentOrder.class, AppTelsInfo.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only adds the columns the entity classes have and the tables lack, whatever the two
        // version numbers are.
        addMissingColumns(db, Member.class, CurrentOrder.class, AppTelsInfo.class);
    }
}
