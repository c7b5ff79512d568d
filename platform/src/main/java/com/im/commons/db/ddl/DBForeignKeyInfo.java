/*
 * Describes a foreign key by its own schema and name, the referencing table and columns, and the
 * referenced table and columns. addToModel and removeFromModel keep a DBItemsCache in step: the
 * key is listed as imported on its own table and as exported on the referenced one, and its
 * qualified name is registered as a constraint name. addToModel calls removeFromModel first, so
 * adding a key again replaces the entry of the same name instead of listing it twice.
 */
package com.im.commons.db.ddl;

import com.google.common.collect.ImmutableList;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.List;

/**
 * A foreign key: columns of one table referring to the primary key columns of another.
 */
public class DBForeignKeyInfo extends AbstractInfo {

    private final String fkSchemaName;
    private final String fkName;
    private final String schemaName;
    private final String tableName;
    private final List<String> columnNames;
    private final String pkSchemaName;
    private final String pkTableName;
    private final List<String> pkColumnNames;

    public DBForeignKeyInfo(String fkSchemaName, String fkName, String schemaName, String tableName,
            List<String> columnNames, String pkSchemaName, String pkTableName, List<String> pkColumnNames) {
        this.fkSchemaName = fkSchemaName;
        this.fkName = fkName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        // Both column lists are copied so that later changes to the caller's lists do not reach
        // this key, and Guava's copyOf throws on a null element; as DBTableInfoImpl.foreignKeys
        // builds them, position i of columnNames refers to position i of pkColumnNames, though
        // nothing here checks the lengths.
        this.columnNames = ImmutableList.copyOf(columnNames);
        this.pkSchemaName = pkSchemaName;
        this.pkTableName = pkTableName;
        this.pkColumnNames = ImmutableList.copyOf(pkColumnNames);
    }

    public String getFkSchemaName() {
        return fkSchemaName;
    }

    public String getFkName() {
        return fkName;
    }

    /** Schema of the table holding the foreign key. */
    public String getSchemaName() {
        return schemaName;
    }

    /** The table holding the foreign key. */
    public String getTableName() {
        return tableName;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public String getPkSchemaName() {
        return pkSchemaName;
    }

    /** The referenced table. */
    public String getPkTableName() {
        return pkTableName;
    }

    public List<String> getPkColumnNames() {
        return pkColumnNames;
    }

    /** Adds the key to its table (imported) and to the referenced table (exported). */
    @Override
    public void addToModel(String parentID, DBItemsCache cache) {
        // Without this removal, a repeated add would leave two entries for the same key in each
        // list.
        removeFromModel(parentID, cache);
        DBTableInfo table = cache.getTableInfo(schemaName, tableName);
        // A table that is not in the cache is skipped, so only the side that is cached gets the
        // key.
        if (table != null) {
            table.getImportedFKInfo().add(this);
        }
        DBTableInfo pkTable = cache.getTableInfo(pkSchemaName, pkTableName);
        if (pkTable != null) {
            pkTable.getExportedFKInfo().add(this);
        }
        cache.addConstraintName(new SchemaQualifiedName(fkSchemaName, fkName));
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache cache) {
        SchemaQualifiedName name = new SchemaQualifiedName(fkSchemaName, fkName);
        // Both tables are searched in both of their lists, so the key is found whichever side it
        // was listed on; a self-referencing key makes both lookups return the same table, and
        // scanning it twice is harmless.
        for (DBTableInfo t : new DBTableInfo[]{cache.getTableInfo(schemaName, tableName),
                cache.getTableInfo(pkSchemaName, pkTableName)}) {
            if (t != null) {
                // Matching goes by the key's schema and name rather than by instance, so another
                // info object for the same key is removed as well.
                t.getImportedFKInfo().removeIf(fk -> name.equals(fk.fkSchemaName, fk.fkName));
                t.getExportedFKInfo().removeIf(fk -> name.equals(fk.fkSchemaName, fk.fkName));
            }
        }
        cache.removeConstraintName(name);
    }

    @Override
    public String toString() {
        // For example, "FK1 ORDERS[CUST_ID] -> CUSTOMERS[ID]".
        return fkName + " " + tableName + columnNames + " -> " + pkTableName + pkColumnNames;
    }
}
