/*
 * Visitor that rewrites a tree of logical terms into disjunctive normal form, a list of
 * Conjunctions read as an OR of ANDs. It starts from one empty conjunction. Each leaf expression
 * is added to every current conjunction, AND operands are visited in turn against the same list,
 * and each OR operand is expanded by a fresh builder whose conjunctions are then crossed with the
 * current ones. After visiting, the first getter call builds an index from each non-SQL expression
 * to the conjunctions that use it, together with the set of starting terms.
 */
package com.beldetia.dif.query.translator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermVisitor;
import com.im.df.api.dml.Operators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DNFBuilder implements DFTermVisitor {
	private static final Logger LOG = Logger.getLogger(DNFBuilder.class.getName());

	/**
	 * The single empty starting conjunction gives the first leaf, and the first product, something
	 * to join.
	 */
	private List<Conjunction> terms = new ArrayList<>();
	/**
	 * Null means the index is not built yet; once built it is never rebuilt, so later visits leave
	 * it out of date.
	 */
	private Map<DFTermExpression, List<Conjunction>> nonSqlUsage = null;
	private ImmutableSet<DFTermExpression> startingTerms;
	private ImmutableSet<DFTermExpression> allNonSqlExpressions;

	public DNFBuilder() {
		terms.add(new Conjunction());
	}

	public List<Conjunction> getTerms() {
		return ImmutableList.copyOf(terms);
	}

	/**
	 * Fields, values and counts add nothing; only expressions reach the conjunctions.
	 */
	@Override
	public void visitField(DFTermField field) {

	}

	@Override
	public void visitValue(DFTermValue dfTermValue) {

	}

	@Override
	public void visitLogicalExpression(DFTermExpression ex) {
		final DFOperator op = ex.getOperator();
		if (op == Operators.AND) {
			// A^B: both operands are AND-ed into the current terms
			for (DFTerm t : ex.getOperands()) {
				t.accept(this);
			}
		} else if (op == Operators.OR) {
			// A|B = A+B (new terms for both)
			List<Conjunction> orExpressions = new ArrayList<>();
			for (DFTerm t : ex.getOperands()) {
				// Each OR operand gets its own builder starting from one empty conjunction, so its
				// DNF does not depend on the current terms.
				DNFBuilder v = new DNFBuilder();
				LOG.log(Level.FINEST, "Creating DNF for subexpression: {0}", t);
				t.accept(v);
				LOG.log(Level.FINEST, "Subexpression is OR of: {0}", v.getTerms());
				orExpressions.addAll(v.getTerms());
			}
			// Example: terms [A] and OR(B, C) give orExpressions [B], [C], then terms [A, B] and
			// [A, C].
			factor(orExpressions);
		} else {
			throw new IllegalArgumentException("Unknown logical operator: " + op);
		}
	}

	@Override
	public void visitExpression(DFTermExpression ex) {
		if (SQLTranslatorProxy.isSql(ex)) {
			// current term is AND-ed with whatever is in the expression
			//TODO: maybe optimize when (A and B) and (A and C)
			for (Conjunction c : getTerms()) {
				c.addSQL(ex);
			}
		} else {
			for (Conjunction c : getTerms()) {
				c.addNonSql(ex);

			}
			// The check runs after the expression is already added, so a throw leaves the
			// conjunctions changed.
			for (DFTerm t : ex.getOperands()) {
				if (t instanceof DFTermExpression) {
					throw new IllegalArgumentException("Structural search must be a terminal");
				}
			}
		}
	}

	private void addUsage(DFTermExpression s, Conjunction c) {
		List<Conjunction> l = nonSqlUsage.get(s);
		if (l == null) {
			l = new ArrayList<>();
			nonSqlUsage.put(s, l);
		}
		l.add(c);
	}

	public ImmutableSet<DFTermExpression> getAllNonSqlExpressions() {
		buildUsageIndex();
		return allNonSqlExpressions;
	}

	public ImmutableSet<DFTermExpression> getStartingTerms() {
		buildUsageIndex();
		return startingTerms;
	}

	public ImmutableList<Conjunction> getUsage(DFTermExpression struct) {
		buildUsageIndex();
		// Only expressions from getAllNonSqlExpressions have an entry in the map.
		return ImmutableList.copyOf(nonSqlUsage.get(struct));
	}

	private void buildUsageIndex() {
		if (nonSqlUsage != null) {
			return;
		}
		LOG.finest("Building usage index");
		// LinkedHashMap keeps first-seen order, so the expression set follows conjunction order,
		// then position within each conjunction.
		nonSqlUsage = new LinkedHashMap<>();
		for (Conjunction c : terms) {
			for (DFTermExpression nonSql : c.getNonSqlOperations()) {
				addUsage(nonSql, c);
			}
		}
		// This must be set before the loop below, which calls getAllNonSqlExpressions; the
		// re-entrant calls return early because nonSqlUsage is already non-null.
		allNonSqlExpressions = ImmutableSet.copyOf(nonSqlUsage.keySet());
		ImmutableSet.Builder<DFTermExpression> builder = ImmutableSet.builder();
		for (DFTermExpression e : getAllNonSqlExpressions()) {
			List<Conjunction> cons = getUsage(e);
			for (Conjunction c : cons) {
				// A starting term is a non-SQL expression that is the only non-SQL operation in at
				// least one conjunction. For example, [s1] and [s1, s2] give {s1}, and repeated
				// adds are dropped by the set.
				if (c.getNonSqlOperations().size() == 1) {
					LOG.log(Level.FINEST, "Starting term: {0}", e);
					builder.add(e);
				}
			}
		}
		startingTerms = builder.build();

		if (LOG.isLoggable(Level.FINEST)) {
			LOG.finest("Dumping usage information:");
			for (DFTermExpression e : getAllNonSqlExpressions()) {
				List<Conjunction> cons = getUsage(e);
				StringBuilder usage = new StringBuilder(e.toString());
				usage.append(" => ");
				for (Conjunction c : cons) {
					// Conjunction does not override equals, so indexOf matches by identity.
					usage.append(getTerms().indexOf(c)).append(", ");
				}
				LOG.finest(usage.toString());
			}
		}
	}

	private void factor(List<Conjunction> factor) {
		LOG.log(Level.FINEST, "Making production of: {0} * {1}", new Object[]{getTerms(), factor});
		// The product has terms × factor entries, for example 2 × 3 = 6; an empty factor leaves no
		// terms.
		List<Conjunction> newTerms = new ArrayList<>(terms.size() * factor.size());

		for (Conjunction term : terms) {
			for (Conjunction factorEl : factor) {
				// Each term is cloned before combining, so the same term can pair with every
				// factor element.
				Conjunction c1 = term.clone();
				c1.combine(factorEl);

				newTerms.add(c1);
			}
		}
		terms = newTerms;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("START DNF --");
		boolean first = true;
		for (Conjunction c : getTerms()) {
			if (!first) {
				sb.append("\n\t OR\n");
			}
			sb.append(c);
			first = false;
		}
		sb.append("\n");
		// startingTerms prints as null until a getter has built the index.
		sb.append("Starting terms: ").append(startingTerms).append("\n--END DNF");
		return sb.toString();
	}

	@Override
	public void visitCount(DFTermCount dfTermCount) {

	}
}
