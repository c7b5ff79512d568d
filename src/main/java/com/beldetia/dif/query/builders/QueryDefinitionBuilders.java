/*
 * Static entry point that hands the database info to QueryDefinitionBuilderImpl.create and returns
 * its builder; the private constructor keeps the class from being instantiated.
 */
package com.beldetia.dif.query.builders;

import com.beldetia.dif.query.api.QueryDefinitionBuilder;
import com.beldetia.dif.query.translator.QueryDefinitionBuilderImpl;
import com.im.commons.db.ddl.DBDatabaseInfo;

public final class QueryDefinitionBuilders {
    private QueryDefinitionBuilders() {
    }

    public static QueryDefinitionBuilder create(DBDatabaseInfo dbInfo) {
        return QueryDefinitionBuilderImpl.create(dbInfo);
    }
}
