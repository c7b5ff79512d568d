package com.beldetia.dif.query.spi;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.support.SortDirective;

import java.util.Map;

/**
 * Default factory class for creating appender objects.
 */
public abstract class AppenderFactory {

	/**
	 * Zero until a subclass calls setPreferredFetchSize, which means "not known".
	 */
	private int fetchSize;

	/**
	 * Default method for creating a field-operator-match clause for a field-op comparison.
	 *
	 * @param field the {@link DFField} to select the clause
	 * @param operator the operator to use
	 * @param opts search configuration options
	 * @return
	 */
	public SelectAppender.FieldMatch createFieldOpClause(DFField field, DFOperator operator, Map<String, Object> opts) {
		// Every default factory method returns null, meaning this database does not support the
		// construct; subclasses override what they support.
		return null;
	}

	public SelectAppender.CountMatch createCountMatch() {
		return null;
	}

	public SelectAppender.Sort createSortOrder(SortDirective sd) {
		return null;
	}

	public SelectAppender.JoinMatch createInnerJoin() {
		return null;
	}

	public SelectAppender.JoinMatch createLeftJoin() {
		return null;
	}

	/**
	 * Get preferred fetch size for the current query,
	 * or 0 if not known. Suggestion is to create at
	 * least appropriate number of result buckets.
	 * @return
	 */
	public int getPreferredFetchSize() {
		return fetchSize;
	}

	protected void setPreferredFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	/**
	 * Returns the factory matching the given database.
	 */
	public static interface AppenderFactoryProvider {
		AppenderFactory create(DBDatabaseInfo dbInfo);
	}
}
