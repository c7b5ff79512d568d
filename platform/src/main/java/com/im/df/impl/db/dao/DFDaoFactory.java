package com.im.df.impl.db.dao;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.support.DFDao;

/**
 * Creates the row access objects of entities stored in database tables.
 */
public final class DFDaoFactory {

    private DFDaoFactory() {
    }

    public static DFDao createDao(DatabasePlatform platform, DBEntityAbstractImpl entity) {
        // Each call builds a new DAO; the entity's tables are resolved on every access.
        return new DBEntityDao(platform, entity);
    }
}
