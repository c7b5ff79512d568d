package com.im.df.impl.db.dao;

import com.google.common.base.Optional;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

/**
 * The tables and columns behind entities and fields stored in a database.
 */
public final class DBTableUtils {

    private DBTableUtils() {
    }

    /** The primary table of the entity; absent for an entity not stored in tables. */
    public static Optional<TableDefinition> tableForEntity(DFEntity entity) {
        DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
        // Only the first table info, the primary table; other tables of the set are not returned.
        return cap == null ? Optional.<TableDefinition>absent() : Optional.of(new TableDefinition(cap.getTableInfos()[0]));
    }

    /** The (first) column of the field; absent for a field not stored in a column. */
    public static Optional<TableColumn> tableColumnForField(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (cap == null || cap.getColumns().isEmpty()) {
            return Optional.absent();
        }
        // Only the first column is returned. Its table comes from the field's capability, so it
        // can be a table of the set other than the primary one.
        DBFieldCapability.DBColumn col = cap.getColumns().get(0);
        return Optional.of(new TableColumn(new TableDefinition(cap.getTableInfo()), col.getColumnName(), col.getJdbcType()));
    }

    /** The value handler of a field stored in columns, else null. */
    @SuppressWarnings("unchecked")
    public static DBValueHandler<? extends Comparable<?>> valueHandlerForField(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        // Neither the table nor the column count is checked here: a field of another table, or one
        // with no columns, still gets its handler.
        return cap == null ? null : (DBValueHandler<? extends Comparable<?>>) cap.getValueHandler();
    }
}
