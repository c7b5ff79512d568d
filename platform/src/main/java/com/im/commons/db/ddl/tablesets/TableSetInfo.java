package com.im.commons.db.ddl.tablesets;

import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.AbstractInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Arrays;

/**
 * The tables that together hold the rows of one entity. The first table is the primary one;
 * join i leads from it to table i.
 */
public abstract class TableSetInfo extends AbstractInfo {

    /**
     * Never empty, and always the same length as joins; join i belongs to table i.
     */
    private final DBTableInfo[] tableInfos;
    private final SQLJoin[] joins;

    protected TableSetInfo(DBTableInfo[] tableInfos, SQLJoin[] joins) {
        // Throws IllegalArgumentException for no tables or for a count mismatch, e.g. 2 tables
        // with 1 join.
        Preconditions.checkArgument(tableInfos.length > 0 && tableInfos.length == joins.length,
                "Expecting one join per table, got %s tables and %s joins", tableInfos.length, joins.length);
        // Copied, so later changes to the caller's arrays do not affect this set. The getters copy
        // again for the same reason.
        this.tableInfos = tableInfos.clone();
        this.joins = joins.clone();
    }

    public final DBTableInfo[] getTableInfos() {
        return tableInfos.clone();
    }

    public final SchemaQualifiedName[] getTableNames() {
        SchemaQualifiedName[] names = new SchemaQualifiedName[tableInfos.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = new SchemaQualifiedName(tableInfos[i]);
        }
        return names;
    }

    public final SQLJoin[] getJoins() {
        return joins.clone();
    }

    /**
     * Reads the columns of every table now, so that table infos which load their details on
     * first use are complete.
     */
    public final void updateLazyTableInfos() {
        for (DBTableInfo ti : tableInfos) {
            // Called only to trigger loading; the result is dropped.
            ti.getColumns();
        }
    }

    @Override
    public void addToModel(String parentID, DBItemsCache cache) {
        cache.putTableSet(this);
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache cache) {
        cache.removeTableSet(this);
    }

    @Override
    public String toString() {
        // E.g. "StandardTableSetInfo[S.T]" for table T in schema S.
        return getClass().getSimpleName() + Arrays.toString(getTableNames());
    }
}
