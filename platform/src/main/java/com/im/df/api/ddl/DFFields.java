package com.im.df.api.ddl;

import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.util.DIFUtilities;

import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for {@link DFField}s.
 */
public final class DFFields {

    private DFFields() {
    }

    /** Whether the field holds its entity's row ids. */
    public static boolean isID(DFField field) {
        // Compared with equals, so a null id field never matches any field.
        return field.equals(field.getEntity().getIdField());
    }

    /** Whether the field is kept in database columns. */
    public static boolean isDBField(DFField field) {
        // A field without this capability is not kept in columns, and isSortable also answers
        // false for it.
        return DIFUtilities.findCapability(field, DBFieldCapability.class) != null;
    }

    public static boolean isDate(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldDateCapability.class) != null;
    }

    /** Whether the field is a date with a time of day. */
    public static boolean isDateTime(DFField field) {
        DFFieldDateCapability cap = DIFUtilities.findCapability(field, DFFieldDateCapability.class);
        // A plain date field and a field that is not a date both give false.
        return cap != null && cap.isDateTime();
    }

    /** A database field sorts in SQL unless one of its columns is a large object. */
    public static boolean isSortable(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (cap == null) {
            return false;
        }
        // Each column is checked in turn; a field with an empty column list counts as sortable.
        for (DBFieldCapability.DBColumn col : cap.getColumns()) {
            switch (col.getJdbcType()) {
                case Types.BLOB:
                case Types.CLOB:
                case Types.NCLOB:
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                    return false;
                // Other column types do not block sorting, so the loop goes on to the next column.
                default:
            }
        }
        return true;
    }

    /**
     * The fields whose values derive from the given fields, to be deleted before them. No field
     * kind of this build derives from another field (pivot fields follow their entity's
     * definition), so there are none.
     */
    public static Collection<? extends DFField> findDependentFields(List<DFField> fields) {
        return Collections.emptyList();
    }
}
