package com.beldetia.dif.query.spi;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;

import java.util.List;
import java.util.Map;

/**
 * Creates operators. An operator factory knows what operators are possible to create on a field and
 * what operators are supported by the {@code FieldMatcher} implementations.
 * <p>
 * One factory should be registered at default lookup for each distinct {@link DFOperator} as
 * the default search implementation will go with linear iteration.
 */
public interface OperatorFactory {

	/**
	 * Create a remote field match clause. Implementations must make sure
	 * that the parameters are appropriately encoded, for example use appropriate
	 * SQL escapes for field names and parameter values.
	 *
	 * @param field field to create clause for
	 * @param operator operator to select field match
	 * @param opts search options
	 * @return
	 */
	public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator operator, Map<String, Object> opts);

	/**
	 * Create a local match clause for the field match operator which can be used for matching
	 * field values.
	 * @param field field to create clause for
	 * @param operator operator to select field match
	 * @param opts search options
	 * @param otherOperands other operands
	 * @return
	 */
	public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator operator, Map<String, Object> opts, List<?> otherOperands);
}
