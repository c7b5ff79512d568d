/*
 * Turns a term expression and a result field into a QueryDefinition tree that mixes SQL queries
 * and non-SQL searches. Callers set the data tree, expression, result field, sort and environment,
 * then call build. build rewrites the expression and validates it, and hands a virtual target to
 * VirtualEntityQueryBuilder. Otherwise the DNFBuilder splits the expression into conjunctions, and
 * each non-SQL term becomes a NonSqlQueryDefinition with an optional SQL filter over its entity's
 * ids. A main SELECT of the result field then refers to those searches, unless one search already
 * yields the result table's rows and becomes the root. The searches, the last one created and the
 * root query are kept in fields shared by these steps.
 */
package com.beldetia.dif.query.translator;

import static com.google.common.base.Preconditions.checkState;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.QueryDefinition;
import com.beldetia.dif.query.api.QueryDefinitionBuilder;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.query.api.SQLSelectStatements;
import com.beldetia.dif.query.api.SelectBuilder;
import com.beldetia.dif.query.appender.AppenderFactoryRegistry;
import com.beldetia.dif.query.builders.SelectBuilders;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.ExpressionTransformer;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DBTableUtils;
import com.im.df.impl.db.dao.DifDaoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

public final class QueryDefinitionBuilderImpl implements QueryDefinitionBuilder {

    private static final Logger LOG = Logger.getLogger(QueryDefinitionBuilderImpl.class.getName());

    public static QueryDefinitionBuilderImpl create(DBDatabaseInfo dbInfo) {
        return new QueryDefinitionBuilderImpl(dbInfo);
    }
    /**
     * Never null, because setSort maps null to EMPTY, so the sort can be handed straight to the
     * select builders.
     */
    private SortDirective sort = SortDirective.EMPTY;
    private DFTermExpression expression;
    /**
     * Filled when compileSubQueries visits the expression; it is later read for the conjunctions
     * that use each non-SQL term and for the conjunction count that decides the root query.
     */
    private final DNFBuilder dnfBuilder = new DNFBuilder();
    /**
     * Null until build adopts a non-SQL search as root or compileMainQuery sets it;
     * appendNonSqlSearches needs it set.
     */
    private QueryDefinition rootQuery;
    /**
     * Keyed by the non-SQL term; the LinkedHashMap keeps creation order, so filter views and
     * appendNonSqlSearches iterate searches in the order they were compiled.
     */
    private final Map<DFTermExpression, NonSqlQueryDefinition> nonSqlSearches = new LinkedHashMap<DFTermExpression, NonSqlQueryDefinition>();
    private final AppenderFactory sqlAppenderFactory;
    private final DBDatabaseInfo dbInfo;
    private DFField resultField;
    /**
     * Vertex the FROM clause starts at: the tree root, or for a virtual root the single entity
     * below it. It is null when no tree was set or the virtual root has no edges.
     */
    private DFDataTree.Vertex masterVertex;
    /**
     * The term most recently passed to createNonSqlSearch; build treats its search as the
     * candidate root.
     */
    private DFTermExpression lastNonSqlSearch;
    private DFEnvironmentRO environment;
    /**
     * Copied from the main select in compileMainQuery; it stays false when a non-SQL search
     * becomes the root, since no main select is built then.
     */
    private boolean idsPossiblyDuplicated;

    private QueryDefinitionBuilderImpl(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
        this.sqlAppenderFactory = AppenderFactoryRegistry.create(dbInfo);
    }

    public boolean isIdsPossiblyDuplicated() {
        return idsPossiblyDuplicated;
    }

    public AppenderFactory getSqlAppenderFactory() {
        return sqlAppenderFactory;
    }

    public void setResultField(DFField resultField) {
        this.resultField = resultField;
    }

    @Override
    public void setDataTree(DFDataTree dataTree) {
        if (dataTree != null) {
            if (DFEntities.isVirtual(dataTree.getRootVertex().getEntity())) {
                List<DFDataTree.Edge> rootEdges = dataTree.getRootVertex().getEdges();
                if (rootEdges.isEmpty()) {
                    masterVertex = null;
                } else {
                    checkState(rootEdges.size() == 1, "Only one outgoing relation is allowed from virtual entity");
                    masterVertex = rootEdges.get(0).getDestination();
                }
            } else {
                masterVertex = dataTree.getRootVertex();
            }
        }
    }

    @VisibleForTesting
    DFDataTree.Vertex getMasterVertex() {
        return masterVertex;
    }

    public DFTermExpression getExpression() {
        return expression;
    }

    @Override
    public void setExpression(DFTermExpression expression) {
        this.expression = expression;
    }

    public SortDirective getSort() {
        return sort;
    }

    public void setSort(SortDirective sort) {
        this.sort = sort == null ? SortDirective.EMPTY : sort;
    }

    public void setEnvironment(DFEnvironmentRO env) {
        this.environment = env;
    }

    /**
     * Gets the definition from the first translator that accepts expr as NON_SQL and registers it.
     * For a non-virtual entity, it reduces the conjunctions using expr to a DNF over the entity's
     * id field and compiles them into a SELECT of ids. That SELECT may refer to precedingSearches.
     * Returns the same definition that is stored in nonSqlSearches.
     */
    private QueryDefinition createNonSqlSearch(DFTermExpression expr,
                                               ImmutableMap<DFTermExpression, NonSqlQueryDefinition> precedingSearches) {
        DFField queriedField = DFTermExpressions.getField(expr);
        DFEntity queriedEntity = queriedField.getEntity();
        LOG.log(Level.FINEST, "Queried entity: {0}", queriedEntity);
        NonSqlQueryDefinition def = SQLTranslatorProxy.createQuery(expr);
        nonSqlSearches.put(expr, def);
        // Recorded on every call, so after compileSubQueries it names the last search in compile
        // order.
        lastNonSqlSearch = expr;
        if (!DFEntities.isVirtual(queriedEntity)) {
            DFField idField = queriedEntity.getIdField();
            ConjunctionProcessor nonSqlConjunctionProcessor = ConjunctionProcessor.create(idField);
            DFTermExpression dnf = nonSqlConjunctionProcessor.build(dnfBuilder.getUsage(expr));
            SelectBuilder builder = SelectBuilders.create(masterVertex, idField, sqlAppenderFactory, precedingSearches);
            SQLSelectStatement select = SQLSelectStatements.create(dbInfo);
            // The caller's sort applies to this filter only when the searched entity is the result
            // entity; otherwise the filter gets no ordering.
            SortDirective filterSort = resultField.getEntity().equals(queriedEntity) ? sort : SortDirective.EMPTY;
            builder.build(select, dnf, filterSort);
            String sqlQuery = select.build();

            SQLParamQueryDefinition qq = new SQLParamQueryDefinition();
            qq.setSqlQuery(sqlQuery);
            qq.setParameters(select.getParameters());
            // Only the searches that this filter's SQL actually referenced are attached to this
            // search as nested searches.
            ImmutableSet<NonSqlQueryDefinition> nonSqlQueryDefs = ImmutableSet.copyOf(filter(nonSqlSearches, builder.getAlreadyProcessedNonSqlRefs()).values());
            def.setNonSqlSearches(nonSqlQueryDefs);
            LOG.log(Level.FINE, "Filter SQL expression: {0}", select.isConditionEmpty() ? "<empty>" : sqlQuery);
            // A filter with neither a WHERE condition nor an ORDER BY would add nothing, so then
            // no filter query is attached.
            if (!select.isConditionEmpty() || !select.isOrderByEmpty()) {
                def.setFilterQuery(qq);
            }
            Optional<TableColumn> column = DBTableUtils.tableColumnForField(idField);
            // Optional.get throws IllegalStateException if the id field maps to no table column.
            def.setSelectColumn(column.get());
            DBValueHandler<? extends Comparable<?>> valueHandler = DBTableUtils.valueHandlerForField(idField);
            if (valueHandler != null) {
                def.setRowMapper(valueHandler.createRowMapper());
            }
        }
        def.setMasterVertex(masterVertex);
        def.setSort(sort);
        return def;
    }

    /**
     * Orders non-SQL terms with the DNF starting terms first and the other non-SQL expressions
     * after them. For example, starting [B] and all [A, B, C] give the order [B, A, C]. Each term
     * is then compiled with a snapshot of the searches created before it.
     */
    private void compileSubQueries() {
        getExpression().accept(dnfBuilder);
        LOG.log(Level.FINEST, "Finished creating DNF form: {0}", dnfBuilder);
        Collection<DFTermExpression> startingTerms = dnfBuilder.getStartingTerms();
        List<DFTermExpression> nonSqlOrder = new ArrayList<DFTermExpression>(startingTerms);
        Collection<DFTermExpression> rest = new ArrayList<DFTermExpression>(dnfBuilder.getAllNonSqlExpressions());
        rest.removeAll(startingTerms);
        nonSqlOrder.addAll(rest);
        for (int i = 0; i < nonSqlOrder.size(); i++) {
            DFTermExpression e = nonSqlOrder.get(i);
            // All-data terms get no search and never enter nonSqlSearches.
            if (!e.isAllData()) {
                LOG.log(Level.FINEST, "Building non SQL search: {0}", e);
                List<DFTermExpression> evaluated = nonSqlOrder.subList(0, i);
                LOG.log(Level.FINEST, "Preceding searches: {0}", evaluated);
                Map<DFTermExpression, NonSqlQueryDefinition> evaluatedQueries = Maps.newHashMap();
                for (DFTermExpression ete : evaluated) {
                    for (Conjunction conjunction : dnfBuilder.getUsage(e)) {
                        for (DFTermExpression nonSqlOperation : conjunction.getNonSqlOperations()) {
                            NonSqlQueryDefinition precedingSearch = nonSqlSearches.get(nonSqlOperation);
                            if (precedingSearch != null) {
                                evaluatedQueries.put(ete, precedingSearch);
                            }
                        }
                    }
                }
                // The snapshot holds every search created so far, so this search's filter can
                // refer to any of them.
                createNonSqlSearch(e, ImmutableMap.copyOf(nonSqlSearches));
            }
        }
    }

    /**
     * Builds a SELECT of the result field from the master vertex, with the full expression and
     * sort, and every compiled search available as a reference. The main WHERE must refer to every
     * search, or checkState throws IllegalStateException.
     */
    private void compileMainQuery() {
        LOG.finest("Building the wrapper/main query");
        LOG.log(Level.FINEST, "Target field: {0}", resultField);
        DFTermExpression exp = getExpression();
        SQLSelectStatement select = SQLSelectStatements.create(dbInfo);
        SelectBuilder builder = SelectBuilders.create(masterVertex, resultField, sqlAppenderFactory, ImmutableMap.copyOf(nonSqlSearches));
        builder.build(select, exp, sort);
        SQLParamQueryDefinition qq = new SQLParamQueryDefinition();
        qq.setSqlQuery(select.build());
        qq.setParameters(select.getParameters());
        idsPossiblyDuplicated = select.isPossiblyDuplicated();
        LOG.log(Level.FINE, "Wrapper/main SQL expression: {0}", qq.getSqlQuery());
        Optional<TableColumn> column = DBTableUtils.tableColumnForField(resultField);
        qq.setSelectColumn(column.get());
        DBValueHandler<? extends Comparable<?>> valueHandler = DBTableUtils.valueHandlerForField(resultField);
        if (valueHandler != null) {
            qq.setRowMapper(valueHandler.createRowMapper());
        }
        Set<DFTermExpression> nonSqlRefs = builder.getAlreadyProcessedNonSqlRefs();
        checkState(nonSqlRefs.equals(nonSqlSearches.keySet()), "All NON sql searches must be processed");
        ImmutableSet<NonSqlQueryDefinition> nonSqlQueryDefs = ImmutableSet.copyOf(filter(nonSqlSearches, nonSqlRefs).values());
        qq.setNonSqlSearches(nonSqlQueryDefs);

        rootQuery = qq;
    }

    /**
     * Returns a live Maps.filterKeys view of nonSqlSearches limited to keys in the given set, in
     * insertion order; callers copy it with ImmutableSet.copyOf.
     */
    private Map<DFTermExpression, NonSqlQueryDefinition> filter(Map<DFTermExpression, NonSqlQueryDefinition> map, final Set<DFTermExpression> filter) {
        return Maps.filterKeys(nonSqlSearches, new Predicate<DFTermExpression>() {

            @Override
            public boolean apply(DFTermExpression input) {
                return filter.contains(input);
            }
        });
    }

    /**
     * The root ends up holding its own nested searches plus every compiled search except itself.
     * The identity check skips the root when the root is one of the searches, and ImmutableSet
     * drops duplicates.
     */
    private void appendNonSqlSearches() {
        ImmutableSet.Builder<NonSqlQueryDefinition> nested = ImmutableSet.builder();
        nested.addAll(rootQuery.getNonSqlSearches());
        for (NonSqlQueryDefinition ss : nonSqlSearches.values()) {
            if (ss != rootQuery) {
                nested.add(ss);
            }
        }
        rootQuery.setNonSqlSearches(nested.build());
    }

    @Override
    public QueryDefinition build() {
        checkState(sqlAppenderFactory != null, "SQL Appender missing");
        checkState(expression != null, "Expression missing");
        checkState(resultField != null, "Result field missing");
        DFEntity targetEntity = resultField.getEntity();
        checkState(masterVertex == null || DIFUtilities.findEntityInDataTree(masterVertex.getDataTree().getRootVertex(), targetEntity) != null,
                   "Invalid data tree or target entity");

        LOG.log(Level.FINER, "Building querydef for expression: {0}", getExpression());

        // VirtualEntityVisitor rewrites first; then each ExpressionTransformer from Lookup
        // receives the previous transformer's result.
        expression = new VirtualEntityVisitor(targetEntity, environment).visit(expression);

        for (ExpressionTransformer transformer : Lookup.getDefault().lookupAll(ExpressionTransformer.class)) {
            expression = transformer.transform(expression);
        }

        VirtualEntityExpressionValidator.validate(expression, targetEntity);

        if (DFEntities.isVirtual(targetEntity)) {
            // A virtual target returns here, so no DNF or SQL is compiled by this class for it.
            return VirtualEntityQueryBuilder.build(expression, resultField);
        }

        checkState(DFFields.isDBField(resultField), "The result field must be DB based.");
        compileSubQueries();
        // The shortcut needs one conjunction, or exactly one search used by every conjunction. For
        // example, 3 conjunctions that all use the only search give usage 3 equal to terms 3 and a
        // map size of 1.
        if (!nonSqlSearches.isEmpty()
            && (isOneConjunction() || isOneNonSqlInAllConjunctions())) {
            NonSqlQueryDefinition nonSqlSearch = Preconditions.checkNotNull(
                    nonSqlSearches.get(lastNonSqlSearch),
                    "nonSqlSearches (%s) should contain lastNonSqlSearch (%s)",
                    nonSqlSearches, lastNonSqlSearch);
            TableColumn selectColumn = nonSqlSearch.getSelectColumn();
            SchemaQualifiedName previousTable = selectColumn.getTable().getName();
            SchemaQualifiedName resultTable = DifDaoUtils.schemaPlusTableForEntity(targetEntity);
            // Tables are compared by schema-qualified name; if the search selects from another
            // table, the main query is still compiled.
            if (previousTable.equals(resultTable)) {
                rootQuery = nonSqlSearch;
            }
        }
        if (rootQuery == null) {
            compileMainQuery();
        }
        appendNonSqlSearches();
        return rootQuery;
    }

    private boolean isOneNonSqlInAllConjunctions() {
        // True only when the last search appears in every conjunction and no other search exists.
        // With 2 conjunctions both using it and a second search present, it is false.
        List<Conjunction> usage = dnfBuilder.getUsage(lastNonSqlSearch);
        return usage.size() == dnfBuilder.getTerms().size() && nonSqlSearches.size() == 1;
    }

    private boolean isOneConjunction() {
        return dnfBuilder.getTerms().size() == 1;
    }

    @Override
    public int getPreferredFetchSize() {
        // The fetch size comes from the appender factory chosen from dbInfo.
        return getSqlAppenderFactory().getPreferredFetchSize();
    }
}
