/*
 * Resolves non-SQL expressions against a map of preceding searches keyed by expression. When a
 * search is found, a NonSqlMatch placeholder carrying that search's UUID is added to the WHERE
 * conditions and the expression is recorded. An expression with no entry is logged at FINE and
 * adds nothing.
 */
package com.beldetia.dif.query.translator.where;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.im.df.api.dml.DFTermExpression;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class NonSqlVisitorImpl implements NonSqlExpressionVisitor {

    private static final Logger LOG = Logger.getLogger(NonSqlVisitorImpl.class.getName());

    private final Map<DFTermExpression, NonSqlQueryDefinition> precedingSearches;

    /**
     * Accumulates over every visit on this instance, and as a hash set it keeps a repeated
     * expression only once.
     */
    private final Set<DFTermExpression> nonSqlRefs = Sets.newHashSet();

    NonSqlVisitorImpl(ImmutableMap<DFTermExpression, NonSqlQueryDefinition> precedingSearches) {
        this.precedingSearches = precedingSearches;
    }

    @Override
    public Set<DFTermExpression> getAlreadyProcessedNonSqlRefs() {
        // Returns a snapshot, so later visits do not change a set already handed out.
        return ImmutableSet.copyOf(nonSqlRefs);
    }

    @Override
    public void visitNonSqlExpression(SQLSelectStatement select, DFTermExpression ex) {
        NonSqlQueryDefinition prev = precedingSearches.get(ex);
        // An unmatched expression adds no condition and is not recorded as processed.
        if (prev == null) {
            LOG.log(Level.FINE, "Non-sql expression {0} not found in preceding searches", ex);
            return;
        }
        nonSqlRefs.add(ex);
        NonSqlMatch fm = new NonSqlMatch(prev.getUuid());
        fm.appendStatement(select);
    }
}
