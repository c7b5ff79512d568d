package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Makes no ids: new rows must bring their own, so the entity takes no inserts of new rows.
 */
public final class NullValueGenerator extends AbstractValueGenerator {

    private NullValueGenerator() {
        super(NullValueGenerator.class.getSimpleName());
    }

    @Override
    public Object nextValue() {
        return null;
    }

    /** For id columns of any type. */
    public static final class Factory extends BaseFactory {

        public Factory() {
            // No primary key type is given; suitability comes from the override below, not from
            // the base check.
            super(NullValueGenerator.class.getSimpleName(), null);
        }

        @Override
        public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType columnType) {
            // Always offered, whatever the column type, even for a null one.
            return true;
        }

        @Override
        DFValueGenerator create(DFValueGenerator.Options options) {
            return new NullValueGenerator();
        }
    }
}
