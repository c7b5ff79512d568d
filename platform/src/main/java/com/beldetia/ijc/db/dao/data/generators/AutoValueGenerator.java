package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Ids assigned by the database on insert, from an auto-increment or identity id column.
 */
public class AutoValueGenerator extends AbstractValueGenerator {

    /**
     * Stored with the entity as the factory key, so stored schemas depend on this exact text.
     */
    static final String TYPE = "AutoIncrementOrIdentity";

    public AutoValueGenerator() {
        super(TYPE);
    }

    /** The database assigns the id, so there is none before the insert. */
    @Override
    public Object nextValue() {
        return null;
    }

    /** For integer id columns. */
    public static class Factory extends BaseFactory {

        public Factory() {
            // Offered only for columns whose primary key type is INTEGER.
            super(TYPE, DBDatabaseInfo.PKType.INTEGER);
        }

        @Override
        DFValueGenerator create(DFValueGenerator.Options options) {
            return new AutoValueGenerator();
        }
    }
}
