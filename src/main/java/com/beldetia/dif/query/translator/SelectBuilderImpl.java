/*
 * Assembles one SELECT statement for a target field from separate appenders: FROM, WHERE, extra
 * SQL filters and ORDER BY. The WHERE appender receives the searches that already exist, so
 * conditions can refer to their results. It also records which non-SQL terms it referenced, and
 * callers read these through getAlreadyProcessedNonSqlRefs. Each builder instance serves a single
 * build call.
 */
package com.beldetia.dif.query.translator;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.SelectBuilder;
import com.beldetia.dif.query.impl.FragmentImpl;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.translator.from.FromAppender;
import com.beldetia.dif.query.translator.orderby.OrderByAppender;
import com.beldetia.dif.query.translator.where.WhereAppender;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.im.commons.db.dml.TableColumn;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.dao.DBTableUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SelectBuilderImpl implements SelectBuilder {

    /**
     * Each builder gets fresh appenders; only the WHERE appender sees precedingSearches, and only
     * the FROM appender sees the master vertex.
     */
    public static SelectBuilder create(DFDataTree.Vertex masterVertex, DFField field, AppenderFactory appenderFactory, ImmutableMap<DFTermExpression, NonSqlQueryDefinition> precedingSearches) {
        WhereAppender whereAppender = WhereAppender.create(appenderFactory, precedingSearches);
        FromAppender fromAppender = FromAppender.create(masterVertex, field, appenderFactory);
        OrderByAppender orderByAppender = OrderByAppender.create(appenderFactory);
        SqlFilterAppender sqlFilterAppender = SqlFilterAppender.create();
        return new SelectBuilderImpl(field, masterVertex, whereAppender, fromAppender, orderByAppender, sqlFilterAppender);
    }
    /**
     * The first build flips this flag; a second call fails checkArgument with
     * IllegalArgumentException.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final WhereAppender whereAppender;
    private final FromAppender fromAppender;
    private final OrderByAppender orderByAppender;
    private final SqlFilterAppender sqlFilterAppender;
    private final DFField target;
    private final DFDataTree.Vertex masterVertex;

    private SelectBuilderImpl(DFField target, DFDataTree.Vertex masterVertex, WhereAppender whereAppender, FromAppender fromAppender, OrderByAppender orderByAppender, SqlFilterAppender sqlFilterAppender) {
        this.whereAppender = whereAppender;
        this.fromAppender = fromAppender;
        this.sqlFilterAppender = sqlFilterAppender;
        this.orderByAppender = orderByAppender;
        this.target = target;
        this.masterVertex = masterVertex;
    }

    @Override
    public void build(SQLSelectStatement select, DFTermExpression expr, SortDirective sort) {
        Preconditions.checkArgument(finished.compareAndSet(false, true), "The builder can be used only once");
        // Result rows are assumed distinct only when the target is an ID field.
        select.setAssumeResultRowsAreDistinct(DFFields.isID(target));
        fromAppender.appendFrom(select, expr, sort);
        whereAppender.appendWhere(select, expr);
        FragmentSource.Composite and = closeFragmentsAndWrapToAnd(select);
        sqlFilterAppender.applyEntityFilter(target.getEntity(), and);
        sqlFilterAppender.applyRelationshipFilter(masterVertex, and);
        orderByAppender.append(select, expr, sort);
        Optional<TableColumn> column = DBTableUtils.tableColumnForField(target);
        // Optional.get throws IllegalStateException when the target has no table column.
        select.addSelectColumn(column.get());
    }

    @Override
    public Set<DFTermExpression> getAlreadyProcessedNonSqlRefs() {
        return whereAppender.getAlreadyProcessedNonSqlRefs();
    }

    /**
     * Ends every open composite and keeps the last one ended. It wraps that composite in a new
     * AND, adds the AND to the WHERE clause and returns it so the SQL filters can join it.
     */
    private FragmentSource.Composite closeFragmentsAndWrapToAnd(SQLSelectStatement select) {
        FragmentSource.Composite c = null;
        while (select.hasComposite()) {
            c = select.endComposite(null);
        }
        FragmentSource.Composite andComposite = FragmentImpl.Operator.createAndOperator();
        andComposite.addComponent(c);
        select.addWhereCondition(andComposite);
        return andComposite;
    }
}
