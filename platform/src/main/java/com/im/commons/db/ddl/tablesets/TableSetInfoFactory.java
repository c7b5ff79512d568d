/*
 * Static factory, never instantiated, that wraps one table or view in a standard table set.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * Creates table sets.
 */
public final class TableSetInfoFactory {

    private TableSetInfoFactory() {
    }

    public static TableSetInfo createStandardTableSetInfo(DBTableInfo tableInfo) {
        return new StandardTableSetInfo(tableInfo);
    }
}
