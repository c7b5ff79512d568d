/*
 * Runs a web-service query by resolving IDs instead of SQL. Only all-data queries and equality or
 * list lookups on the ID field produce results; every other query yields an empty list. A filter
 * resolved from the context narrows the IDs further.
 */
package com.beldetia.dif.ws.api.query;

import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.FilterQueryResolvers;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.ws.api.entity.WSEntity;
import com.beldetia.dif.ws.api.entity.WSEntityHandler;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WSQueryExecutor implements QueryExecutor<Comparable<?>> {

	private final WSQueryDefinition query;
	/**
	 * Must be set through initContext before run, because run reads the filter from it.
	 */
	private ExecutorContext context;

	public WSQueryExecutor(WSQueryDefinition queryDef) {
		this.query = queryDef;
	}

	@Override
	public void initContext(ExecutorContext context) {
		this.context = context;
	}

	@Override
	public ExecutorContext getContext() {
		return context;
	}

	@Override
	public List<? extends Comparable<?>> run() {
		Optional<ImmutableList<Comparable<?>>> filter = FilterQueryResolvers.resolveFilterQuery(context);
		// A filter that resolves to no IDs means nothing can match, so the handler is never
		// consulted.
		if (filter.isPresent() && filter.get().isEmpty()) {
			return Collections.EMPTY_LIST;
		}

		DFTermExpression expr = query.getExpr();
		WSEntity entity = query.getEntity();
		WSEntityHandler entityHandler = entity.getHandler();

		DFOperator operator = expr.getOperator();
		if (operator.equals(Operators.ALL_DATA)) {
			// The linked set drops duplicate IDs from the handler while keeping their order.
			final Set<Comparable<?>> ret = Sets.newLinkedHashSet(entityHandler.getAllIds());
			if (filter.isPresent()) {
				ret.retainAll(new HashSet<>(filter.get()));
			}
			return Lists.newArrayList(ret);
		}

		if (operator.equals(Operators.EQUALS) || operator.equals(Operators.IN_LIST)) {
			DFField field = DFTermExpressions.getField(expr);
			if (field.equals(field.getEntity().getIdField())) {
				final Set<Comparable<?>> ids = Sets.newLinkedHashSet();
				// keep the order
				List<DFTerm> operands = expr.getOperands();
				// Operand 0 is skipped, and each later operand must be a DFTermValue whose value
				// is a Comparable ID.
				for (int i = 1; i < operands.size(); i++) {
					DFTermValue termValue = (DFTermValue) operands.get(i);
					Comparable id = (Comparable) termValue.getValue();
					ids.add(id);
				}
				if (filter.isPresent()) {
					ids.retainAll(new HashSet<>(filter.get()));
				}
				if (!ids.isEmpty()) {
					final List<Comparable<?>> allIds = entityHandler.getAllIds();
					// When the handler reports no IDs at all, the requested IDs are returned
					// without being checked against it.
					if (allIds.isEmpty()) {
						return Lists.newArrayList(ids);
					} else {
						// The result follows the handler's order, not the request order: with all
						// IDs [3, 1, 2] and IN [2, 5, 3], this returns [3, 2].
						final Set<Comparable<?>> ret = Sets.newLinkedHashSet(allIds);
						ret.retainAll(ids);
						return Lists.newArrayList(ret);
					}
				}
			}
		}
		// Reached for other operators, for fields other than the ID, or when no requested ID
		// survives the filter.
		return Collections.EMPTY_LIST;
	}

}
