package com.im.commons.db.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.ddl.DBTableInfo;

import java.io.Serializable;
import java.util.Locale;

/**
 * Name of a table or other database object together with its (optional) database schema. Names
 * compare ignoring case, as unquoted identifiers do in SQL.
 */
public final class SchemaQualifiedName implements Comparable<SchemaQualifiedName>, Serializable {

    private final String schema;
    private final String table;

    /**
     * @param schema the database schema, null or empty for none
     * @param table the object name
     */
    public SchemaQualifiedName(String schema, String table) {
        // An empty schema becomes null, so "" and null schemas compare and print alike.
        this.schema = Strings.emptyToNull(schema);
        this.table = Preconditions.checkNotNull(table, "table");
    }

    public SchemaQualifiedName(DBTableInfo tableInfo) {
        this(tableInfo.getSchema(), tableInfo.getName());
    }

    /**
     * Parses "SCHEMA.TABLE" or "TABLE"; the schema ends at the first dot.
     */
    public static SchemaQualifiedName valueOf(String schemaPlusTable) {
        int dot = schemaPlusTable.indexOf('.');
        // Splits at the first dot: "A.B.C" gives schema A and table "B.C". Without a dot there is
        // no schema.
        return dot < 0 ? new SchemaQualifiedName(null, schemaPlusTable)
                : new SchemaQualifiedName(schemaPlusTable.substring(0, dot), schemaPlusTable.substring(dot + 1));
    }

    /**
     * "SCHEMA.TABLE", or just "TABLE" when the schema is null or empty.
     */
    public static String schemaPlusTable(String schema, String table) {
        return Strings.isNullOrEmpty(schema) ? table : schema + '.' + table;
    }

    /**
     * Prefixes the default schema to a name that has none.
     */
    public static String addSchemaToTableIfMissing(String defaultSchema, String schemaPlusTable) {
        // Any dot counts as a schema being present.
        return schemaPlusTable.indexOf('.') < 0 ? schemaPlusTable(defaultSchema, schemaPlusTable) : schemaPlusTable;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    /**
     * True if this name is the given schema and table (ignoring case; null or empty schemas are
     * equal).
     */
    public boolean equals(String otherSchema, String otherTable) {
        // A null table never matches. Schemas compare by key, so null and "" match.
        return otherTable != null && table.equalsIgnoreCase(otherTable)
                && key(schema).equals(key(Strings.emptyToNull(otherSchema)));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SchemaQualifiedName other && equals(other.schema, other.table);
    }

    @Override
    public int hashCode() {
        // Built from the same upper-cased keys as equals, so names differing only in case hash
        // alike.
        return 31 * key(schema).hashCode() + key(table).hashCode();
    }

    @Override
    public int compareTo(SchemaQualifiedName o) {
        // Names without a schema sort first, since their key is "".
        int c = key(schema).compareTo(key(o.schema));
        return c != 0 ? c : key(table).compareTo(key(o.table));
    }

    @Override
    public String toString() {
        return schemaPlusTable(schema, table);
    }

    private static String key(String name) {
        // Locale.ROOT keeps the case fold independent of the default locale; null compares as "".
        return name == null ? "" : name.toUpperCase(Locale.ROOT);
    }
}
