package com.beldetia.dif.query.spi.inlist;

import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;

import java.util.List;

/**
 * Enum for field types handled differently during IN list queries.
 */
public enum FieldType {
    /** Integer. */
    INTEGER,
    /** Text. */
    TEXT,
    /** ROWID.*/
    ROWID,
    /** Not supported type. */
    UNSUPPORTED;

    /** Maximum length of a supported TEXT column. */
    public static final int TEXT_MAX_LENGTH = 4000;

    /** Message when the given {@link FieldType} is unsupported. */
    public static final String NOT_SUPPORTED_MSG = "Not supported field type ";

    /** Prefix of the temporary table that contains the IN list. */
    private static final String TABLE_NAME_PREFIX = "IJC_IN_LIST_";

    /**
     * Returns the name of the temporary table to use for the values of the IN list provided the type of the field.
     *
     * @param fieldType The type of the field.
     * @return The name of the temporary table to use.
     */
    public static String getTableName(FieldType fieldType) {
        // UNSUPPORTED is rejected here, so every table name this returns is the prefix plus
        // INTEGER, TEXT or ROWID, for example IJC_IN_LIST_INTEGER.
        Preconditions.checkArgument(fieldType != UNSUPPORTED, NOT_SUPPORTED_MSG + fieldType);
        // The name depends only on the type, so every IN list query of one type shares the same
        // temporary table name.
        return TABLE_NAME_PREFIX + fieldType.toString();
    }

    /**
     * Returns the type of the provided field.
     *
     * @param field The field to check.
     * @param doValidate If this is <code>true</code>, then an <code>IllegalArgumentException</code> is thrown if the field type is unsupported.
     * @return The type of the provided field.
     * @throws IllegalArgumentException If the field is unsupported and validation was requested.
     */
    public static FieldType getType(DFField field, boolean doValidate) {
        FieldType type = getTypeInternal(field);
        // With doValidate false, UNSUPPORTED is returned instead of thrown; the translator relies
        // on this to decide whether to accept an expression.
        Preconditions.checkArgument(!doValidate || type != FieldType.UNSUPPORTED, NOT_SUPPORTED_MSG + field);
        return type;
    }

    /**
     * Returns the type of the provided field.
     *
     * @param field The field to check.
     * @return The type of the provided field.
     */
    private static FieldType getTypeInternal(DFField field) {
        if (field instanceof DBFieldCapability) {
            List<DBFieldCapability.DBColumn> columns = ((DBFieldCapability) field).getColumns();
            // Only the first column decides the type; an empty column list makes get(0) throw
            // IndexOutOfBoundsException.
            DBFieldCapability.DBColumn column = columns.get(0);
            DBDatabaseInfo.ColumnSQLType columnType = column.getColumnType();
            switch (columnType.getPrimaryKeyType()) {
            case INTEGER:
                return INTEGER;
            case TEXT:
                // ROWID shares the TEXT primary key type, so it is told apart by the exact column
                // type before the length test applies.
                if (columnType == DBDatabaseInfo.ColumnSQLType.ROWID) {
                    return ROWID;
                }
                // A text column of exactly 4000 still counts as TEXT; one of length 4001 falls
                // through to UNSUPPORTED.
                if (column.getLength() <= TEXT_MAX_LENGTH) {
                    return TEXT;
                }
                break;
            }
        }
        // A field that is not a DBFieldCapability, a longer text column, or any other primary key
        // type all end up here.
        return UNSUPPORTED;
    }
}
