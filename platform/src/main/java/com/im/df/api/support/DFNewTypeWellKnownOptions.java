package com.im.df.api.support;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * The kinds of {@link DFNewTypeOptions} that callers may recognise.
 */
public interface DFNewTypeWellKnownOptions {

    /** Options of a new type that creates one named item. */
    interface SingleDFItem extends DFNewTypeOptions {
    }

    /**
     * Marker types only: callers test them with instanceof to learn what the options describe.
     */
    interface FieldOptions extends SingleDFItem {
    }

    interface NewDBField extends FieldOptions {
    }

    interface ExistingDBField extends FieldOptions {
    }

    interface NewDBEntity extends SingleDFItem {
    }

    interface ExistingDBEntity extends SingleDFItem {
    }

    interface NewRelationship extends SingleDFItem {
    }

    /** The settings of one database column. */
    interface DBColumnInfo extends DFNewTypeOptions {

        String getColumnName();

        /**
         * The column's type as the database info defines it.
         */
        DBDatabaseInfo.NativeType getNativeTypeDefinition();
    }
}
