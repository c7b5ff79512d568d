package com.im.df.api.capabilities;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFCapability;

import java.util.Set;

/** A schema kept in a relational database: its catalogue of tables and views. */
public interface DBSchemaCapability extends DFCapability {

    DBType getDatabaseType();

    /**
     * The database schema used when a table name carries no schema.
     */
    String getDefaultDBSchemaName();

    /** Database schemas in use besides the default one. */
    String[] getExtraSchemas();

    String[] getAllTableNames(String dbSchemaName);

    DBTableInfo getTableInfo(SchemaQualifiedName schemaPlusTable);

    DBTableInfo[] getAllTableInfos();

    DBTableInfo[] getAllViewInfos();

    /** Tables used by entities and join tables of the schema. */
    Set<DBTableInfo> getAllManagedTableInfos();

    /** Tables of the default database schema that hold the schema's own metadata. */
    Set<String> getSystemTables();

    /** Where sorting on this schema puts null values. */
    NullPositionAfterOrdering getNullPositionAfterOrdering();

    /** Where sorting puts null values. */
    enum NullPositionAfterOrdering {
        /**
         * Asks for neither NULLS FIRST nor NULLS LAST; the database decides.
         */
        ORDER_NULL_BY_DB_DEFAULT,
        ORDER_NULL_FIRST,
        ORDER_NULL_LAST
    }
}
