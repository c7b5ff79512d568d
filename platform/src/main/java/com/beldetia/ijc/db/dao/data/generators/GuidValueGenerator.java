/*
 * Gives each new row a fresh GUID from Utils.createGuid before the insert, for text id columns.
 * The generator and its factory share the class's simple name as their type key.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.util.Utils;

/**
 * A new GUID (32 hex digits) for each row.
 */
public final class GuidValueGenerator extends AbstractValueGenerator {

    /**
     * Only the factory creates instances.
     */
    private GuidValueGenerator() {
        super(GuidValueGenerator.class.getSimpleName());
    }

    @Override
    public Object nextValue() {
        return Utils.createGuid();
    }

    /** For text id columns. */
    public static final class Factory extends BaseFactory {

        public Factory() {
            super(GuidValueGenerator.class.getSimpleName(), DBDatabaseInfo.PKType.TEXT);
        }

        @Override
        DFValueGenerator create(DFValueGenerator.Options options) {
            return new GuidValueGenerator();
        }
    }
}
