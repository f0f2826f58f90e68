package com.taltanix.daijia.consumer.client365;

import android.content.Context;

import com.taltanix.daijia.consumer.client365.db.DBOpenHelper;

import org.droidparts.AbstractDependencyProvider;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * droidparts' dependency provider, named in the manifest's droidparts_dependency_provider
 * meta-data; it gives the EntityManagers their database.
 */
public class DependencyProvider extends AbstractDependencyProvider {

    private final DBOpenHelper dbOpenHelper;

    public DependencyProvider(Context ctx) {
        super(ctx);
        dbOpenHelper = new DBOpenHelper(ctx);
    }

    @Override
    public AbstractDBOpenHelper getDBOpenHelper() {
        return dbOpenHelper;
    }
}
