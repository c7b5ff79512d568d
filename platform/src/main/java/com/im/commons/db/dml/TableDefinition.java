package com.im.commons.db.dml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * A table in a FROM clause: a named table, or an inline view (a subquery known by its name).
 */
public final class TableDefinition implements Serializable {

    private final SchemaQualifiedName name;
    private final String subquery;

    public TableDefinition(SchemaQualifiedName name, String subquery) {
        this.name = Preconditions.checkNotNull(name, "name");
        // Null for a plain table.
        this.subquery = subquery;
    }

    public TableDefinition(SchemaQualifiedName name) {
        this(name, null);
    }

    public TableDefinition(DBTableInfo tableInfo) {
        this(new SchemaQualifiedName(tableInfo));
    }

    public SchemaQualifiedName getName() {
        return name;
    }

    /** The query of an inline view, null for a table. */
    public String getSubquery() {
        return subquery;
    }

    /** Writes the FROM entry: the table reference, or "(subquery) NAME". */
    public void appendTo(StringBuilder sb, TermEncoder encoder) {
        // An empty subquery is written like a plain table.
        if (!Strings.isNullOrEmpty(subquery)) {
            // The name then serves as the inline view's alias: "(SELECT ...) V".
            sb.append('(').append(subquery).append(") ");
        }
        sb.append(encoder.encodeTableRef(name));
    }

    @Override
    public boolean equals(Object obj) {
        // A table and an inline view with the same name are different entries.
        return obj instanceof TableDefinition t && name.equals(t.name) && Objects.equals(subquery, t.subquery);
    }

    @Override
    public int hashCode() {
        // Uses the name only. This is consistent with equals, since equal definitions have equal
        // names.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return subquery == null ? name.toString() : "(" + subquery + ") " + name;
    }
}
