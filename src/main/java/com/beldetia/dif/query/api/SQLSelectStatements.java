package com.beldetia.dif.query.api;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SQLSelectStatementProvider;
import com.im.commons.db.ddl.DBDatabaseInfo;

import org.openide.util.Lookup;

/**
 * Provides static methods which initializes and returns a SQLSelectStatement for a given database.
 */
public final class SQLSelectStatements {

	private SQLSelectStatements() {
	}

	/**
	 * Creates a {@link SQLSelectStatement} for the given database using the registered {@link SQLSelectStatementProvider}s
	 * @param dbInfo database information
	 * @return a SQLSelectStatement for the given database
	 */
	public static SQLSelectStatement create(DBDatabaseInfo dbInfo) {
		// The first provider returning a non-null statement wins; providers return null for
		// databases they do not handle.
		for (SQLSelectStatementProvider provider : Lookup.getDefault().lookupAll(SQLSelectStatementProvider.class)) {
			SQLSelectStatement statement = provider.create(dbInfo);
			if (statement != null) {
				return statement;
			}
		}

		// Thrown when every provider declined the given database, as well as when none is
		// registered.
		throw new IllegalStateException("No SQLSelectStatement registered in services");
	}
}
