/*
 * Lookup service; SQLSelectStatements uses the first provider returning a non-null statement.
 */
package com.beldetia.dif.query.spi;

import com.im.commons.db.ddl.DBDatabaseInfo;

public interface SQLSelectStatementProvider {

	public SQLSelectStatement create(DBDatabaseInfo dbInfo);
}
