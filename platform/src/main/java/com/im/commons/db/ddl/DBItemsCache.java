package com.im.commons.db.ddl;

import com.google.common.collect.ImmutableList;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.dao.DataAccessResourceFailureException;

/**
 * The database catalogue as a schema sees it: table sets (every table and view is in one),
 * constraint names and database schemas. Names without a schema are in the default schema.
 */
public final class DBItemsCache {

    private final String defaultSchema;
    private final List<String> allSchemas;
    /**
     * setUsedSchemas replaces the list whole, so readers see either the old list or the new one.
     */
    private volatile List<String> usedSchemas;
    /**
     * Keys always carry a schema, because key() puts the default schema in for a null or empty
     * one, so "T" and "DEF.T" find the same set. A set holding several tables is stored once under
     * each table's name.
     */
    private final Map<SchemaQualifiedName, TableSetInfo> tableSets = new ConcurrentHashMap<>();
    private final Set<SchemaQualifiedName> constraintNames = ConcurrentHashMap.newKeySet();

    /**
     * @param defaultSchema the schema unqualified names are in
     * @param allSchemas every schema of the database
     * @param usedSchemas the schemas the DIF schema uses, the default one possibly among them
     */
    public DBItemsCache(String defaultSchema, List<String> allSchemas, List<String> usedSchemas) {
        this.defaultSchema = defaultSchema;
        this.allSchemas = ImmutableList.copyOf(allSchemas);
        this.usedSchemas = ImmutableList.copyOf(usedSchemas);
    }

    /**
     * The catalogue of the default and the extra schemas as the database holds it now: each table
     * and view in a {@link StandardTableSetInfo}, the constraint names (of foreign keys, and on
     * Derby of all constraints) and every schema of the database.
     */
    public static DBItemsCache create(DatabasePlatform platform, String defaultSchema, List<String> extraSchemas) {
        List<String> all = new ArrayList<>();
        try (Connection c = platform.getDataSource().getConnection(); ResultSet rs = c.getMetaData().getSchemas()) {
            while (rs.next()) {
                all.add(rs.getString("TABLE_SCHEM"));
            }
        } catch (SQLException e) {
            throw new DataAccessResourceFailureException("Cannot read the database schemas", e);
        }
        // The cache starts with no used schemas, so setUsedSchemas treats every extra schema as
        // new and reads it.
        DBItemsCache cache = new DBItemsCache(defaultSchema, all, Collections.<String>emptyList());
        // The default schema is read here because setUsedSchemas never reads it.
        cache.read(platform, Collections.singletonList(defaultSchema));
        cache.setUsedSchemas(platform, extraSchemas);
        return cache;
    }

    /**
     * Makes the extra schemas (names matched to the database's ignoring case) the used ones:
     * what the cache holds of schemas no longer used goes, newly used schemas are read.
     */
    public void setUsedSchemas(DatabasePlatform platform, List<String> extraSchemas) {
        List<String> used = new ArrayList<>();
        for (String s : extraSchemas) {
            // The database's spelling wins when one matches ignoring case, otherwise the name is
            // kept as given: "sales" becomes "SALES" if the database has SALES.
            String schema = allSchemas.stream().filter(s::equalsIgnoreCase).findFirst().orElse(s);
            // The default schema and case-insensitive duplicates are dropped, since the default
            // schema is always loaded.
            if (!schema.equalsIgnoreCase(defaultSchema) && used.stream().noneMatch(schema::equalsIgnoreCase)) {
                used.add(schema);
            }
        }
        List<String> added = new ArrayList<>(used);
        // Only schemas not used before are read. With used [A, B] and previous [B, C], A is read,
        // B is kept and C's entries go.
        added.removeAll(usedSchemas);
        // Entries of dropped schemas go before the new ones are read. A null schema counts as the
        // default one.
        tableSets.keySet().removeIf(n -> !isLoaded(n, used));
        constraintNames.removeIf(n -> !isLoaded(n, used));
        usedSchemas = ImmutableList.copyOf(used);
        read(platform, added);
    }

    private boolean isLoaded(SchemaQualifiedName name, List<String> used) {
        return name.getSchema() == null || name.getSchema().equalsIgnoreCase(defaultSchema)
                || used.stream().anyMatch(name.getSchema()::equalsIgnoreCase);
    }

    private void read(DatabasePlatform platform, List<String> schemas) {
        DBDatabaseInfo dbInfo = platform.getDBInfo();
        try (Connection c = platform.getDataSource().getConnection()) {
            for (String schema : schemas) {
                List<String[]> tables = new ArrayList<>();
                try (ResultSet rs = c.getMetaData().getTables(null, schema, "%", new String[]{"TABLE", "VIEW"})) {
                    while (rs.next()) {
                        // The schema argument is a LIKE pattern, so rows of other schemas can come
                        // back, for instance through "_". Only exact matches are kept.
                        if (schema.equals(rs.getString("TABLE_SCHEM"))) {
                            tables.add(new String[]{rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE")});
                        }
                    }
                }
                // The table list is gathered and its result set closed before each table's own
                // metadata queries run on the same connection.
                for (String[] t : tables) {
                    DBTableInfo ti = DBTableInfoImpl.read(dbInfo, c, schema, t[0], DBTableInfo.Type.valueOf(t[1]));
                    putTableSet(new StandardTableSetInfo(ti));
                    // Only imported keys are recorded, so each key's name comes from the table
                    // that holds it.
                    for (DBForeignKeyInfo fk : ti.getImportedFKInfo()) {
                        addConstraintName(new SchemaQualifiedName(fk.getFkSchemaName(), fk.getFkName()));
                    }
                }
                // On Derby every constraint of the schema is listed, not only foreign keys.
                if (dbInfo.getDBType() == DBType.DERBY) {
                    try (PreparedStatement ps = c.prepareStatement("SELECT c.CONSTRAINTNAME FROM SYS.SYSCONSTRAINTS c"
                            + " JOIN SYS.SYSSCHEMAS s ON c.SCHEMAID = s.SCHEMAID WHERE s.SCHEMANAME = ?")) {
                        ps.setString(1, schema);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                addConstraintName(new SchemaQualifiedName(schema, rs.getString(1)));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Any failure aborts the rest. Schemas read before the failure stay in the cache.
            throw new DataAccessResourceFailureException("Cannot read the tables of " + schemas, e);
        }
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public List<String> getAllSchemas() {
        return allSchemas;
    }

    public List<String> getUsedSchemas() {
        return usedSchemas;
    }

    /** Registers the set under the name of each of its tables, replacing what was there. */
    public void putTableSet(TableSetInfo tableSet) {
        for (SchemaQualifiedName name : tableSet.getTableNames()) {
            // Putting replaces by name only, so a table of an older set that is missing from the
            // new set still points to the older set.
            tableSets.put(key(name.getSchema(), name.getTable()), tableSet);
        }
    }

    /** Forgets the tables of the set (by name, so a copy of the cached set does as well). */
    public void removeTableSet(TableSetInfo tableSet) {
        for (SchemaQualifiedName name : tableSet.getTableNames()) {
            tableSets.remove(key(name.getSchema(), name.getTable()));
        }
    }

    void addConstraintName(SchemaQualifiedName name) {
        constraintNames.add(name);
    }

    void removeConstraintName(SchemaQualifiedName name) {
        constraintNames.remove(name);
    }

    public SchemaQualifiedName[] getConstraintNames() {
        // A snapshot: later changes do not reach the returned array.
        return constraintNames.toArray(new SchemaQualifiedName[0]);
    }

    /** The set holding the table "SCHEMA.TABLE" or "TABLE", or null. */
    public TableSetInfo getTableSetInfo(String schemaPlusTable) {
        return getTableSetInfo(SchemaQualifiedName.valueOf(schemaPlusTable));
    }

    public TableSetInfo getTableSetInfo(String schema, String table) {
        return tableSets.get(key(schema, table));
    }

    public TableSetInfo getTableSetInfo(SchemaQualifiedName name) {
        return getTableSetInfo(name.getSchema(), name.getTable());
    }

    /** The table or view "SCHEMA.TABLE" or "TABLE", or null. */
    public DBTableInfo getTableInfo(String schemaPlusTable) {
        SchemaQualifiedName name = SchemaQualifiedName.valueOf(schemaPlusTable);
        return getTableInfo(name.getSchema(), name.getTable());
    }

    public DBTableInfo getTableInfo(String schema, String table) {
        SchemaQualifiedName name = key(schema, table);
        TableSetInfo ts = tableSets.get(name);
        if (ts != null) {
            for (DBTableInfo ti : ts.getTableInfos()) {
                // A set may hold several tables, so the one with the asked name is picked.
                if (name.equals(key(ti.getSchema(), ti.getName()))) {
                    return ti;
                }
            }
        }
        return null;
    }

    /** Names of the tables of a schema (null for the default one). */
    public String[] getAllTableNames(String schema, boolean sorted) {
        return names(schema, DBTableInfo.Type.TABLE, false, sorted);
    }

    public String[] getAllViewNames(String schema, boolean sorted) {
        return names(schema, DBTableInfo.Type.VIEW, false, sorted);
    }

    /** "SCHEMA.TABLE" of every table of every schema. */
    public String[] getAllSchemaPlusTableNames(boolean sorted) {
        return names(null, DBTableInfo.Type.TABLE, true, sorted);
    }

    private String[] names(String schema, DBTableInfo.Type type, boolean allSchemas, boolean sorted) {
        String s = schema == null ? defaultSchema : schema;
        List<String> result = new ArrayList<>();
        // A set held under several keys is visited once per key, and each key finds its own table,
        // so every table is listed once.
        for (SchemaQualifiedName name : tableSets.keySet()) {
            DBTableInfo ti = getTableInfo(name.getSchema(), name.getTable());
            if (ti != null && ti.getType() == type && (allSchemas || name.equals(s, name.getTable()))) {
                result.add(allSchemas ? ti.schemaPlusTable() : ti.getName());
            }
        }
        if (sorted) {
            // Case-insensitive order puts "b" between "A" and "C".
            Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        }
        return result.toArray(new String[result.size()]);
    }

    private SchemaQualifiedName key(String schema, String table) {
        return new SchemaQualifiedName(schema == null || schema.isEmpty() ? defaultSchema : schema, table);
    }
}
