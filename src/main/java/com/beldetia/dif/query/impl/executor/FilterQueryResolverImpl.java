/*
 * Resolves the optional filter SQL of a non-SQL query into a list of row IDs. The query's non-SQL
 * searches are substituted into the filter SQL. The result is wrapped in a parameterised SQL query
 * definition that reuses the original select column, row mapper and parameters. It then runs
 * through the first registered executor that accepts a fresh context derived from the caller's.
 * Absent means no filtering applies; present holds the non-null IDs returned.
 */
package com.beldetia.dif.query.impl.executor;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.FilterQueryResolver;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = FilterQueryResolver.class)
public final class FilterQueryResolverImpl extends FilterQueryResolver {

    @Override
    public Optional<ImmutableList<Comparable<?>>> resolveFilterQuery(ExecutorContext context) {
        if (context == null) {
            return Optional.absent();
        }
        // The context's definition must be a NonSqlQueryDefinition for this cast; a definition
        // without a filter query, or with null filter SQL, yields absent.
        NonSqlQueryDefinition query = (NonSqlQueryDefinition) context.getQueryDefinition();
        String sql = getFilterQuery(query);
        if (sql == null) {
            return Optional.absent();
        }
        String filterQuery = context.getSubqueryReplacer().replaceSQLQuery(sql, query.getNonSqlSearches());
        SQLParamQueryDefinition filterQueryDef = new SQLParamQueryDefinition();

        filterQueryDef.setSqlQuery(filterQuery);
        filterQueryDef.setSelectColumn(query.getSelectColumn());
        filterQueryDef.setRowMapper(query.getRowMapper());
        filterQueryDef.setParameters(query.getFilterQuery().getParameters());

        // The child context copies feedback, replacer, timeout and application context from the
        // caller but has no early-results consumer, and the IDs are taken from the list that run()
        // returns.
        ExecutorContextImpl executorContext = ExecutorContextImpl.builder()
                .setFeedback(context.getFeedback())
                .setSubqueryReplacer(context.getSubqueryReplacer())
                .setEarlyResultsConsumer(null)
                .setFetchSize(0)
                .setQueryTimeout(context.getQueryTimeout())
                .setApplicationContext(context.getApplicationContext())
                .setQueryDefinition(filterQueryDef)
                .build();
        List<Comparable<?>> result = QueryExecutors.getExecutor(executorContext).get().run();
        // Null entries are dropped and the order is kept; for example, a result of [3, null, 7]
        // becomes [3, 7].
        ImmutableList<Comparable<?>> ids = ImmutableList.copyOf(Iterables.filter(result, Predicates.notNull()));
        return Optional.of(ids);
    }

    private String getFilterQuery(NonSqlQueryDefinition query) {
        final SQLParamQueryDefinition fq = query.getFilterQuery();
        return fq == null ? null : fq.getSqlQuery();
    }
}
