package com.beldetia.dif.query.spi;

import com.im.df.api.dml.DFTermExpression;

/**
 * Implementations must keep the meaning of the expression and return the input itself when nothing
 * changes.
 */
public interface ExpressionTransformer {

	/**
	 * Transforms the given expression and returns a modified expression. The result must be
	 * semantically the same as the input expression tree. If transformation is not necessary
	 * the input expression will be returned.
	 * @param expression
	 * @return
	 */
	DFTermExpression transform(DFTermExpression expression);
}
