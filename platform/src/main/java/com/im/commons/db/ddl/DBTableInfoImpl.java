package com.im.commons.db.ddl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.util.SchemaQualifiedName;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain {@link DBTableInfo}; views are read-only.
 */
public final class DBTableInfoImpl implements DBTableInfo, Serializable {

    private final String schema;
    private final String name;
    private final Type type;
    private final String sql;
    private final List<String> primaryKeyColumns;
    private final List<DBColInfo> columns;
    private final List<DBIndexInfo> indexes;
    private final List<DBForeignKeyInfo> importedKeys;
    private final List<DBForeignKeyInfo> exportedKeys;

    public DBTableInfoImpl(String schema, String name, Type type, List<DBColInfo> columns,
            List<String> primaryKeyColumns, List<DBIndexInfo> indexes, List<DBForeignKeyInfo> importedKeys,
            List<DBForeignKeyInfo> exportedKeys, String sql) {
        this.schema = schema;
        this.name = Preconditions.checkNotNull(name, "name");
        this.type = Preconditions.checkNotNull(type, "type");
        this.columns = new CopyOnWriteArrayList<>(columns);
        this.primaryKeyColumns = ImmutableList.copyOf(primaryKeyColumns);
        this.indexes = new CopyOnWriteArrayList<>(indexes);
        this.importedKeys = new CopyOnWriteArrayList<>(importedKeys);
        this.exportedKeys = new CopyOnWriteArrayList<>(exportedKeys);
        this.sql = sql;
    }

    /**
     * A table info with columns known by name only (of no particular type), without indexes and
     * keys.
     */
    public static DBTableInfo create(DatabasePlatform platform, String schema, String name, Type type,
            List<String> primaryKeyColumns, List<String> columnNames, String sql) {
        List<DBColInfo> cols = new ArrayList<>();
        for (String col : columnNames) {
            cols.add(new DBColInfo(col, platform.getDBInfo().nativeType(Types.OTHER, "OTHER", 0, 0),
                    primaryKeyColumns.contains(col), null, DBColInfo.ImplementationType.COLUMN, false));
        }
        return new DBTableInfoImpl(schema, name, type, cols, primaryKeyColumns, Collections.<DBIndexInfo>emptyList(),
                Collections.<DBForeignKeyInfo>emptyList(), Collections.<DBForeignKeyInfo>emptyList(), sql);
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String schemaPlusTable() {
        return SchemaQualifiedName.schemaPlusTable(schema, name);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean isReadOnly() {
        return type == Type.VIEW;
    }

    @Override
    public String getSQL() {
        return sql;
    }

    @Override
    public List<DBColInfo> getColumns() {
        return columns;
    }

    @Override
    public DBColInfo getColumn(String columnName) {
        for (DBColInfo c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public List<String> getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    @Override
    public List<DBIndexInfo> getIndexInfo() {
        return indexes;
    }

    @Override
    public List<DBForeignKeyInfo> getImportedFKInfo() {
        return importedKeys;
    }

    @Override
    public List<DBForeignKeyInfo> getExportedFKInfo() {
        return exportedKeys;
    }

    @Override
    public String toString() {
        return type + " " + schemaPlusTable() + columns;
    }
}
