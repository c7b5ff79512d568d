package com.im.commons.db.ddl;

import com.google.common.collect.ImmutableList;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The database catalogue as a schema sees it: table sets (every table and view is in one),
 * constraint names and database schemas. Names without a schema are in the default schema.
 */
public final class DBItemsCache {

    private final String defaultSchema;
    private final List<String> allSchemas;
    private final List<String> usedSchemas;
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
            tableSets.put(key(name.getSchema(), name.getTable()), tableSet);
        }
    }

    public void removeTableSet(TableSetInfo tableSet) {
        tableSets.values().removeIf(ts -> ts == tableSet);
    }

    void addConstraintName(SchemaQualifiedName name) {
        constraintNames.add(name);
    }

    void removeConstraintName(SchemaQualifiedName name) {
        constraintNames.remove(name);
    }

    public SchemaQualifiedName[] getConstraintNames() {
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
        for (SchemaQualifiedName name : tableSets.keySet()) {
            DBTableInfo ti = getTableInfo(name.getSchema(), name.getTable());
            if (ti != null && ti.getType() == type && (allSchemas || name.equals(s, name.getTable()))) {
                result.add(allSchemas ? ti.schemaPlusTable() : ti.getName());
            }
        }
        if (sorted) {
            Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        }
        return result.toArray(new String[result.size()]);
    }

    private SchemaQualifiedName key(String schema, String table) {
        return new SchemaQualifiedName(schema == null || schema.isEmpty() ? defaultSchema : schema, table);
    }
}
