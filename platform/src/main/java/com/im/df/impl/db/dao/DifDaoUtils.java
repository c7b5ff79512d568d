package com.im.df.impl.db.dao;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.List;

/**
 * Finds entities by table and the columns of fields.
 */
public final class DifDaoUtils {

    private DifDaoUtils() {
    }

    /**
     * The entity stored in the table: as its primary table only, or as any table of its set;
     * null if there is none.
     */
    public static DFEntity entityForTable(DBSchemaImpl schema, TableDefinition table, boolean onlyPrimary) {
        // The first matching entity in schema order wins; entities without a database capability
        // are skipped.
        for (DFEntity entity : schema.getEntities().getItems()) {
            DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
            if (cap == null) {
                continue;
            }
            DBTableInfo[] tables = cap.getTableInfos();
            // With onlyPrimary, only index 0, the primary table, is compared.
            for (int i = 0; i < (onlyPrimary ? 1 : tables.length); i++) {
                if (table.getName().equals(new SchemaQualifiedName(tables[i]))) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** The column names of a field stored in columns, else none. */
    public static String[] columnNamesForField(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (cap == null) {
            return new String[0];
        }
        List<DBFieldCapability.DBColumn> cols = cap.getColumns();
        // Names keep the capability's column order; a field with no columns gives an empty array.
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).getColumnName();
        }
        return names;
    }

    /** The name of the entity's primary table. */
    public static SchemaQualifiedName schemaPlusTableForEntity(DFEntity entity) {
        DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
        // The entity must have a database capability; without one this throws
        // NullPointerException.
        return new SchemaQualifiedName(cap.getTableInfos()[0]);
    }
}
