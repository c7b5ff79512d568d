/*
 * Builds WHERE conditions from a DFTerm expression tree. appendWhere creates an ExpressionVisitor
 * bound to the given select and lets the expression accept it. A logical expression becomes an
 * operator composite that is opened on the select, filled by visiting each operand and then
 * closed. Other expressions go to the SQL or non-SQL visitor according to
 * SQLTranslatorProxy.isSql. Both visitors live as long as this WhereAppender, so parameter names
 * and processed non-SQL references accumulate across appendWhere calls.
 */
package com.beldetia.dif.query.translator.where;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.impl.FragmentImpl;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.translator.SQLTranslatorProxy;
import com.beldetia.dif.query.translator.utils.AbstractDFTermVisitor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;

import java.util.Set;

public final class WhereAppender {

    private final SqlExpressionVisitor sqlExpressionVisitor;
    private final NonSqlExpressionVisitor nonSqlExpressionVisitor;

    public static WhereAppender create(
            AppenderFactory appenderFactory,
            ImmutableMap<DFTermExpression, NonSqlQueryDefinition> precedingSearches) {
        return new WhereAppender(new SqlExpressionVisitorImpl(appenderFactory),
            new NonSqlVisitorImpl(precedingSearches));
    }

    /**
     * Package-private constructor that lets other visitor implementations be supplied in place of
     * the default ones.
     */
    @VisibleForTesting
    WhereAppender(SqlExpressionVisitor sqlExpressionVisitor,
            NonSqlExpressionVisitor nonSqlExpressionVisitor) {
        this.sqlExpressionVisitor = sqlExpressionVisitor;
        this.nonSqlExpressionVisitor = nonSqlExpressionVisitor;
    }

    public void appendWhere(SQLSelectStatement select, DFTermExpression expr) {
        // A new tree visitor is made for each call because it is bound to this select, while the
        // two expression visitors are reused.
        ExpressionVisitor whereVisitor =
            ExpressionVisitor.create(sqlExpressionVisitor, nonSqlExpressionVisitor, select);
        expr.accept(whereVisitor);
    }

    /**
     * Covers every appendWhere call made on this instance so far, as reported by the non-SQL
     * visitor.
     */
    public Set<DFTermExpression> getAlreadyProcessedNonSqlRefs() {
        return nonSqlExpressionVisitor.getAlreadyProcessedNonSqlRefs();
    }

    /**
     * Used to append the {@code WHERE ...} conditions of an SQL statement.
     *
     * <p>A logical expression is appended as an operator composite around its operands.</p>
     *
     * <h2>Expression visitors used</h2>
     *
     * <ul>
     *
     * <li><p>{@link #sqlExpressionVisitor} - used when
     * {@link SQLTranslatorProxy#isSql(DFTermExpression)} is <code>true</code></p></li>
     *
     * <li><p>{@link #nonSqlExpressionVisitor} - used in all other cases - it matches the
     * expression to one of the preceding searches whose data should be fed in the search
     * currently being processed.</p></li>
     *
     * </ul>
     *
     */
    private static final class ExpressionVisitor extends AbstractDFTermVisitor {

        private final SqlExpressionVisitor sqlExpressionVisitor;
        private final NonSqlExpressionVisitor nonSqlExpressionVisitor;
        private final SQLSelectStatement select;

        static ExpressionVisitor create(SqlExpressionVisitor sqlExpressionVisitor,
                NonSqlExpressionVisitor nonSqlExpressionVisitor, SQLSelectStatement select) {
            return new ExpressionVisitor(sqlExpressionVisitor, nonSqlExpressionVisitor, select);
        }

        private ExpressionVisitor(SqlExpressionVisitor sqlExpressionVisitor,
                NonSqlExpressionVisitor nonSqlExpressionVisitor, SQLSelectStatement select) {
            this.sqlExpressionVisitor = sqlExpressionVisitor;
            this.nonSqlExpressionVisitor = nonSqlExpressionVisitor;
            this.select = select;
        }

        @Override
        public void visitExpression(DFTermExpression expr) {
            boolean sql = SQLTranslatorProxy.isSql(expr);
            if (sql) {
                this.sqlExpressionVisitor.visitSqlExpression(select, expr);
            } else {
                this.nonSqlExpressionVisitor.visitNonSqlExpression(select, expr);
            }
        }

        @Override
        public void visitLogicalExpression(DFTermExpression ex) {
            DFOperator op = ex.getOperator();
            // The composite is labelled with the operator's display name.
            FragmentSource.Composite opSource = FragmentImpl.Operator.create(op.getDisplayNameInExpression());
            // The composite is added before its operands are visited, so their conditions nest
            // inside it. For example, AND(a, OR(b, c)) becomes AND[a, OR[b, c]].
            select.addWhereCondition(opSource);
            visitOperands(ex);
            // Closes the composite opened above, after all operands, including nested composites,
            // have been appended.
            select.endComposite(opSource);
        }
    }
}
