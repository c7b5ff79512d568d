package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFCapability;

/** An entity stored in database tables. */
public interface DBEntityCapability extends DFCapability {

    /** The entity's tables, the primary table first. */
    DBTableInfo[] getTableInfos();

    /** The table info when the entity owns the named table, else null. */
    DBTableInfo claimTableOwnership(String dbSchemaName, String tableName);
}
