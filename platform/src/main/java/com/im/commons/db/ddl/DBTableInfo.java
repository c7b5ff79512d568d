package com.im.commons.db.ddl;

import java.util.List;

/**
 * Catalogue description of a table or view. The lists are live: the infos of
 * {@link AbstractInfo} change them when the schema applies a model change.
 */
public interface DBTableInfo {

    /** Kind of the database object. */
    enum Type {
        /**
         * The constants match the JDBC TABLE_TYPE values "TABLE" and "VIEW", which Type.valueOf
         * maps.
         */
        TABLE, VIEW
    }

    String getSchema();

    String getName();

    /** "SCHEMA.NAME", or just the name when there is no schema. */
    String schemaPlusTable();

    Type getType();

    /** True if rows cannot be changed through this object. */
    boolean isReadOnly();

    /** The query of a view, null for a table. */
    String getSQL();

    /**
     * The column list is live, like the key and index lists.
     */
    List<DBColInfo> getColumns();

    /** The column of the name (ignoring case), or null. */
    DBColInfo getColumn(String columnName);

    /**
     * Primary key columns in key order, empty when there is no primary key.
     */
    List<String> getPrimaryKeyColumns();

    List<DBIndexInfo> getIndexInfo();

    /** Foreign keys of this table. */
    List<DBForeignKeyInfo> getImportedFKInfo();

    /** Foreign keys of other tables referring to this one. */
    List<DBForeignKeyInfo> getExportedFKInfo();
}
