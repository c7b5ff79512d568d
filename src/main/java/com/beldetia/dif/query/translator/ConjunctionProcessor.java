/*
 * Turns a list of conjunctions, read as a disjunctive normal form, back into one expression. Each
 * conjunction becomes an AND of its SQL terms followed by its non-SQL terms, and these are OR-ed
 * together in list order. When the list mixes conjunctions that have SQL terms with conjunctions
 * that have none, a NOT NULL test on the id field is added as a final OR branch.
 */
package com.beldetia.dif.query.translator;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;

import java.util.List;

final class ConjunctionProcessor {
	private final DFField idField;

	static ConjunctionProcessor create(DFField idField) {
		return new ConjunctionProcessor(idField);
	}

	/**
	 * To make a OR sql query "record_id is not NULL".
	 *
	 * @param field The field
	 *
	 * @return returns the expression
	 */
	@VisibleForTesting
	static DFTermExpression allData(DFField field) {
		return DFTermsFactory.createFieldOperatorValueExpr(Operators.NOT_NULL, field, null, new Object[0]);
	}

	private static DFTermExpression createLogical(DFOperator op, List<DFTermExpression> operands) {
		// A single operand is returned as itself rather than wrapped: [x] gives x, [x, y] gives
		// OR(x, y) or AND(x, y).
		return operands.size() == 1 ? operands.get(0) : DFTermsFactory.createExprAndOr(op, operands, null);
	}

	private ConjunctionProcessor(DFField idField) {
		this.idField = idField;
	}

	DFTermExpression build(List<Conjunction> conjunctions) {
		//for each conjunctions join the sql only expression with AND and the
		// java only filter with AND. Create not sql OR not java filter and add
		// it if needed.
		List<DFTermExpression> or = Lists.newArrayList();
		for (Conjunction conjunction : conjunctions) {
			or.add(visitConjunction(conjunction));
		}
		// Runs after all conjunctions are visited, so any all-data branch is always the last OR
		// operand.
		appendAllDataIfNeeded(or, conjunctions);
		return createLogical(Operators.OR, or);
	}

	private DFTermExpression visitConjunction(Conjunction c) {
		List<DFTermExpression> and = Lists.newArrayList();
		// SQL operations are put first, so in the AND they come before the non-SQL ones.
		for (DFTermExpression expr : c.getSqlOperations()) {
			and.add(expr);
		}
		for (DFTermExpression expr : c.getNonSqlOperations()) {
			and.add(expr);
		}
		return createLogical(Operators.AND, and);
	}

	private void appendAllDataIfNeeded(List<DFTermExpression> or, List<Conjunction> conjunctions) {
		boolean conjunctionWithSql = containsConjunctionWithSql(conjunctions);
		boolean conjunctionWithoutSql = containsConjunctionWithoutSql(conjunctions);
		// Example: conjunctions {sql: a} and {nonSql: s} give OR(a, s, id NOT NULL); if every
		// conjunction has SQL terms, or none does, nothing is added, and an empty list adds
		// nothing.
		if (conjunctionWithSql && conjunctionWithoutSql) {
			or.add(allData(idField));
		}
	}

	private boolean containsConjunctionWithSql(List<Conjunction> conjunctions) {
		boolean result = false;
		for (Conjunction conjunction : conjunctions) {
			if (!conjunction.getSqlOperations().isEmpty()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean containsConjunctionWithoutSql(List<Conjunction> conjunctions) {
		boolean result = false;
		for (Conjunction conjunction : conjunctions) {
			// A conjunction with no SQL terms counts here even if it also has no non-SQL terms.
			if (conjunction.getSqlOperations().isEmpty()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
