package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;

/**
 * A table set of one plain table or view.
 */
public final class StandardTableSetInfo extends TableSetInfo {

    public StandardTableSetInfo(DBTableInfo tableInfo) {
        // The only table is the primary one, so its join is NO_JOIN.
        super(new DBTableInfo[]{tableInfo}, new SQLJoin[]{SQLJoin.NO_JOIN});
    }
}
