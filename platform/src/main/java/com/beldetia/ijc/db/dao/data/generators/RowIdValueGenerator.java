package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Uses the Oracle ROWID of a row as its id; the database assigns it on insert.
 */
public final class RowIdValueGenerator extends AbstractValueGenerator {

    private RowIdValueGenerator() {
        super(RowIdValueGenerator.class.getSimpleName());
    }

    /** The database assigns the ROWID, so there is none before the insert. */
    @Override
    public Object nextValue() {
        return null;
    }

    /** For ROWID id columns. */
    public static final class Factory extends BaseFactory {

        public Factory() {
            // TEXT has no effect here, since the override below matches only ROWID columns.
            super(RowIdValueGenerator.class.getSimpleName(), DBDatabaseInfo.PKType.TEXT);
        }

        @Override
        public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType columnType) {
            // Only the ROWID column type qualifies; a null type does not.
            return columnType == DBDatabaseInfo.ColumnSQLType.ROWID;
        }

        @Override
        DFValueGenerator create(DFValueGenerator.Options options) {
            return new RowIdValueGenerator();
        }
    }
}
