package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

import java.util.List;

/** Creates, drops and rebuilds the indexes of a schema's tables. */
public interface DBIndexCapability extends DFCapability {

    /**
     * order holds one flag per entry of columns.
     */
    void createIndex(String indexName, String indexType, DBTableInfo table, List<String> columns,
            List<Boolean> order, DFEnvironmentRW env);

    /**
     * Check before dropIndex, as canBeRebuilded before rebuildIndex.
     */
    boolean canBeDropped(DBIndexInfo index);

    void dropIndex(DBIndexInfo index, DFEnvironmentRW env);

    boolean canBeRebuilded(DBIndexInfo index);

    void rebuildIndex(DBIndexInfo index, DFEnvironmentRW env);

    /** The first index of the table on exactly these columns (in order, case ignored), or null. */
    DBIndexInfo findIndex(DBTableInfo table, List<String> columns);
}
