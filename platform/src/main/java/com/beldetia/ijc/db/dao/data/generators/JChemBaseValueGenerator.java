package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Ids of a structure table, which assigns its CD_ID itself on insert.
 */
public final class JChemBaseValueGenerator extends AbstractValueGenerator {

    private JChemBaseValueGenerator() {
        // Same literal as the factory's type; the two must stay equal so that options and
        // generator agree.
        super("JChemBase");
    }

    /** The structure table assigns the id, so there is none before the insert. */
    @Override
    public Object nextValue() {
        return null;
    }

    /** For integer id columns. */
    public static final class Factory extends BaseFactory {

        public Factory() {
            // Offered only for columns whose primary key type is INTEGER.
            super("JChemBase", DBDatabaseInfo.PKType.INTEGER);
        }

        @Override
        DFValueGenerator create(DFValueGenerator.Options options) {
            return new JChemBaseValueGenerator();
        }
    }
}
