/*
 * Holds the catalogue description of one table or view, built either from column names alone
 * (create) or from JDBC DatabaseMetaData (read). The public read looks the object up through
 * getTables and passes the connection to the package-level read, which collects columns, the
 * primary key in KEY_SEQ order, non-statistic indexes of tables, foreign keys in both directions
 * and, on Derby, the query of a view. Columns, indexes and both key lists are copy-on-write lists,
 * so DBForeignKeyInfo and DBIndexInfo can change them while other threads iterate over a snapshot;
 * the primary key list is immutable.
 */
package com.im.commons.db.ddl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.util.SchemaQualifiedName;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Plain {@link DBTableInfo}; views are read-only.
 */
public final class DBTableInfoImpl implements DBTableInfo, Serializable {

    /** A Derby view definition; group 1 is its query. */
    private static final Pattern CREATE_VIEW = Pattern.compile("(?is)\\s*CREATE\\s+VIEW\\s.+?\\sAS\\s+(.*)");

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
        // Name and type must be given, or a NullPointerException names the missing one; the schema
        // may be null.
        this.name = Preconditions.checkNotNull(name, "name");
        this.type = Preconditions.checkNotNull(type, "type");
        // Copying into a CopyOnWriteArrayList means the caller's list is not shared and later
        // model changes touch only this copy.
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
            // Every column gets the native type for Types.OTHER, and primary key membership is
            // matched by exact, case-sensitive name.
            cols.add(new DBColInfo(col, platform.getDBInfo().nativeType(Types.OTHER, "OTHER", 0, 0),
                    primaryKeyColumns.contains(col), null, DBColInfo.ImplementationType.COLUMN, false));
        }
        return new DBTableInfoImpl(schema, name, type, cols, primaryKeyColumns, Collections.<DBIndexInfo>emptyList(),
                Collections.<DBForeignKeyInfo>emptyList(), Collections.<DBForeignKeyInfo>emptyList(), sql);
    }

    /**
     * Reads a table or view from the database catalogue, within the running transaction if there
     * is one; null when the schema holds none of the name.
     */
    public static DBTableInfo read(DatabasePlatform platform, String schema, String name) {
        // Spring's DataSourceUtils hands back the connection bound to the running transaction if
        // there is one, and releaseConnection in the finally block closes the connection only when
        // it is not transaction-bound.
        Connection c = DataSourceUtils.getConnection(platform.getDataSource());
        // The schema and name act as JDBC search patterns, where "_" and "%" are wildcards, so
        // each row is rechecked for an exact match.
        try (ResultSet rs = c.getMetaData().getTables(null, schema, name, new String[]{"TABLE", "VIEW"})) {
            while (rs.next()) {
                if (schema.equals(rs.getString("TABLE_SCHEM")) && name.equals(rs.getString("TABLE_NAME"))) {
                    // valueOf succeeds because only TABLE and VIEW rows were requested.
                    return read(platform.getDBInfo(), c, schema, name, Type.valueOf(rs.getString("TABLE_TYPE")));
                }
            }
            return null;
        } catch (SQLException e) {
            throw new DataAccessResourceFailureException("Cannot read " + schema + "." + name, e);
        } finally {
            DataSourceUtils.releaseConnection(c, platform.getDataSource());
        }
    }

    /** The value of a column default as the catalogue writes it: a quoted text unquoted, NULL as null. */
    private static String defaultValue(String literal) {
        // For example, " null " gives null.
        if (literal == null || "NULL".equalsIgnoreCase(literal.trim())) {
            return null;
        }
        String v = literal.trim();
        // For example, "'it''s'" gives "it's" and "0" stays "0"; the length check keeps a lone "'"
        // from being stripped.
        return v.length() > 1 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v;
    }

    /**
     * Reads columns, primary key, indexes (of tables) and foreign keys from the JDBC metadata, and
     * the query of a Derby view. An identity column has no default.
     */
    static DBTableInfoImpl read(DBDatabaseInfo dbInfo, Connection c, String schema, String name, Type type)
            throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        List<DBColInfo> columns = new ArrayList<>();
        // Every column of the pattern-matched rows is read, and the exact schema and name check
        // drops columns of tables that merely match the pattern.
        try (ResultSet rs = md.getColumns(null, schema, name, "%")) {
            while (rs.next()) {
                if (schema.equals(rs.getString("TABLE_SCHEM")) && name.equals(rs.getString("TABLE_NAME"))) {
                    // A driver that reports "NO" or "" for IS_AUTOINCREMENT keeps the catalogue
                    // default.
                    String def = "YES".equals(rs.getString("IS_AUTOINCREMENT")) ? null : defaultValue(rs.getString("COLUMN_DEF"));
                    // JDBC's getInt returns 0 for a SQL NULL size or scale.
                    columns.add(new DBColInfo(rs.getString("COLUMN_NAME"), dbInfo.nativeType(rs.getInt("DATA_TYPE"),
                            rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")),
                            rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls, def,
                            DBColInfo.ImplementationType.COLUMN, false));
                }
            }
        }
        // Ordering by KEY_SEQ matters because getPrimaryKeys sorts its rows by column name: rows
        // (2, B) and (1, A) give [A, B].
        Map<Short, String> pk = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
            while (rs.next()) {
                pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        Map<String, List<DBIndexInfo.Column>> indexColumns = new LinkedHashMap<>();
        if (type == Type.TABLE) {
            // Passing false for unique asks for every index, not only unique ones, and passing
            // true for approximate lets the driver return values that are not exact.
            try (ResultSet rs = md.getIndexInfo(null, schema, name, false, true)) {
                while (rs.next()) {
                    // Statistic rows describe the table rather than an index, so they are left
                    // out.
                    if (rs.getShort("TYPE") != DatabaseMetaData.tableIndexStatistic) {
                        // The LinkedHashMap keeps the indexes in the order they first appear, and
                        // each index's columns arrive in ORDINAL_POSITION order.
                        indexColumns.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<>())
                                .add(new DBIndexInfo.Column(rs.getString("COLUMN_NAME")));
                    }
                }
            }
        }
        List<DBIndexInfo> indexes = new ArrayList<>();
        // Each index is given the table's schema and a null type name, that is, it is treated as a
        // plain index.
        indexColumns.forEach((index, cols) -> indexes.add(new DBIndexInfo(schema, name, schema, index, null,
                cols.toArray(new DBIndexInfo.Column[cols.size()]))));
        String sql = null;
        // Only Derby's view text is read, so views on other databases and all tables keep a null
        // query.
        if (type == Type.VIEW && dbInfo.getDBType() == DBType.DERBY) {
            try (PreparedStatement ps = c.prepareStatement("SELECT v.VIEWDEFINITION FROM SYS.SYSVIEWS v"
                    + " JOIN SYS.SYSTABLES t ON v.TABLEID = t.TABLEID JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID = s.SCHEMAID"
                    + " WHERE s.SCHEMANAME = ? AND t.TABLENAME = ?")) {
                ps.setString(1, schema);
                ps.setString(2, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        Matcher m = CREATE_VIEW.matcher(rs.getString(1));
                        // For example, "CREATE VIEW V1 AS SELECT * FROM T" gives "SELECT * FROM
                        // T"; text that does not match is kept whole.
                        sql = m.matches() ? m.group(1).trim() : rs.getString(1);
                    }
                }
            }
        }
        return new DBTableInfoImpl(schema, name, type, columns, new ArrayList<>(pk.values()), indexes,
                foreignKeys(md.getImportedKeys(null, schema, name)), foreignKeys(md.getExportedKeys(null, schema, name)),
                sql);
    }

    /** The keys of a getImportedKeys or getExportedKeys result, which it closes. */
    private static List<DBForeignKeyInfo> foreignKeys(ResultSet rs) throws SQLException {
        // Rows are grouped per key under FKTABLE_SCHEM + "." + FK_NAME, for example "APP.FK1", so
        // a key over several columns yields one info object.
        Map<String, List<String[]>> rows = new LinkedHashMap<>();
        // The try-with-resources on an existing variable closes the result set even when reading
        // fails.
        try (rs) {
            while (rs.next()) {
                rows.computeIfAbsent(rs.getString("FKTABLE_SCHEM") + '.' + rs.getString("FK_NAME"), k -> new ArrayList<>())
                        .add(new String[]{rs.getString("FKTABLE_SCHEM"), rs.getString("FK_NAME"), rs.getString("FKTABLE_NAME"),
                            rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"),
                            rs.getString("PKCOLUMN_NAME")});
            }
        }
        List<DBForeignKeyInfo> keys = new ArrayList<>();
        for (List<String[]> key : rows.values()) {
            List<String> cols = new ArrayList<>();
            List<String> pkCols = new ArrayList<>();
            for (String[] r : key) {
                // JDBC sorts these rows by KEY_SEQ within a key, so the two lists line up column
                // by column.
                cols.add(r[3]);
                pkCols.add(r[6]);
            }
            // The first row supplies the key's schema and name, its table, and the referenced
            // schema and table; FKTABLE_SCHEM serves both as the key's schema and as its table's
            // schema.
            String[] r = key.get(0);
            keys.add(new DBForeignKeyInfo(r[0], r[1], r[0], r[2], cols, r[4], r[5], pkCols));
        }
        return keys;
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
        // The scan ignores case and returns the first match.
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
