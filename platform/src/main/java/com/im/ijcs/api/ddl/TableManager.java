package com.im.ijcs.api.ddl;

import com.im.commons.db.ddl.tablesets.TableSetInfo;

/**
 * Reads table sets of the database catalogue.
 */
public interface TableManager {

    /**
     * The table set of the given kind (the table manager type of an entity, e.g. "std") over the
     * table, or null.
     */
    TableSetInfo getTableSetInfo(String dbSchema, String table, String tableType);
}
