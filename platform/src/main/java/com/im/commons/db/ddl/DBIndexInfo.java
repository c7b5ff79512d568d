/*
 * Describes an index by its own schema and name, its table, an optional database type name and its
 * columns in order. The column array is cloned on the way in and on the way out, so callers cannot
 * change it through this object. addToModel and removeFromModel update the table's index list in
 * DBItemsCache, matching entries through isNamed, so adding the same index again replaces the old
 * entry.
 */
package com.im.commons.db.ddl;

import com.google.common.base.Strings;

import java.io.Serializable;

/**
 * An index of a table.
 */
public class DBIndexInfo extends AbstractInfo {

    /** An indexed column. */
    public static final class Column implements Serializable {

        private final String columnName;

        public Column(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    private final String schemaName;
    private final String tableName;
    private final String indexSchema;
    private final String indexName;
    private final String indexTypeName;
    private final Column[] columns;

    /**
     * @param indexTypeName the database's name of the index type, null for a plain index
     */
    public DBIndexInfo(String schemaName, String tableName, String indexSchema, String indexName,
            String indexTypeName, Column[] columns) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.indexSchema = indexSchema;
        this.indexName = indexName;
        this.indexTypeName = indexTypeName;
        // This is a shallow clone, which is enough because a Column has no setter.
        this.columns = columns.clone();
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexSchema() {
        return indexSchema;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexTypeName() {
        return indexTypeName;
    }

    public Column[] getColumns() {
        return columns.clone();
    }

    @Override
    public void addToModel(String parentID, DBItemsCache cache) {
        removeFromModel(parentID, cache);
        DBTableInfo table = cache.getTableInfo(schemaName, tableName);
        if (table != null) {
            table.getIndexInfo().add(this);
        }
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache cache) {
        DBTableInfo table = cache.getTableInfo(schemaName, tableName);
        if (table != null) {
            // Every listed index whose name matches is removed, whatever instance it is.
            table.getIndexInfo().removeIf(i -> i.isNamed(indexSchema, indexName));
        }
    }

    /**
     * Names are compared ignoring case, and a null schema counts as an empty one: the schema pair
     * null and "" matches, as does "App" against "APP", while a null name never matches.
     */
    boolean isNamed(String schema, String name) {
        return indexName.equalsIgnoreCase(name)
                && Strings.nullToEmpty(indexSchema).equalsIgnoreCase(Strings.nullToEmpty(schema));
    }

    @Override
    public String toString() {
        return indexName + " ON " + tableName;
    }
}
