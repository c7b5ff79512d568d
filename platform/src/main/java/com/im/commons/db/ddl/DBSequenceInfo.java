/*
 * Names a database sequence by its schema and name.
 */
package com.im.commons.db.ddl;

import java.io.Serializable;

/**
 * A database sequence.
 */
public final class DBSequenceInfo implements Serializable {

    private final String schema;
    private final String name;

    public DBSequenceInfo(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // A null schema gives "null.NAME".
        return schema + "." + name;
    }
}
