package com.beldetia.dif.query.impl.executor;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.QueryDefinition;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import com.beldetia.dif.query.spi.executor.SubqueryReplacer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLWhereClauseElement;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.progress.DFFeedback;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.openide.util.lookup.ServiceProvider;

/**
 * Main executor class that can execute the main query definition and any of its
 * recursively defined sub-definitions (mainly non-sql definitions). It defines
 * a recursive algorithm where it executes every child query definition
 * recursively and if there are any result then it replaces the expected text in
 * the SQL query with the obtained values, finally it executes the main query and
 * returns the result.
 */
public abstract class Executor implements SubqueryReplacer, QueryExecutor {

    private static final Logger LOG = Logger.getLogger(Executor.class.getName());
    /**
     * Matches placeholders of the form ${nonSql:a:b:c:d:e}; only group 1, the subquery UUID, is
     * used, and the fifth field may contain colons.
     */
    private static final Pattern SUBQUERY_PATTERN = Pattern.compile("\\$\\{nonSql:([^:]+):([^:]+):([^:]+):([^:]+):([^}]+)\\}");
    @Autowired
    private DBDatabaseInfo dbInfo;
    /**
     * Instances are single-use; results of non-SQL subqueries are cached by UUID for placeholder
     * replacement and intersection.
     */
    private boolean executed = false;
    private ExecutorContext executorContext;
    /**
     * Not read anywhere in this class; the IN lists are built without splitting on this limit.
     */
    private int maxInClauseItems = 1000;
    private final Map<UUID, List<?>> nonSqlResults = Maps.newHashMap();

    // querydef has a result
    private boolean hasResult(final QueryDefinition ss) {
        return nonSqlResults.containsKey(ss.getUuid());
    }

    private List<?> execute() {
        Preconditions.checkState(!executed, "The executor is intended to be used only once");
        executed = true;
        LOG.log(Level.FINER, "{0} Execution start", this);
        final QueryDefinition sqlDef = getQueryDef();

        // The work unit count (subqueries plus the main query) is only logged.
        int workUnits = sqlDef.getNonSqlSearches().size() + 1;
        LOG.log(Level.FINER, "{0} Total work units: {1}", new Object[]{this, workUnits});
        return executeImpl(sqlDef);
    }

    // factory for executorcontext with same parameters but different queryDefinition
    private ExecutorContextImpl createExecutorContext(final boolean consumeEarlyResults, QueryDefinition query) {
        return ExecutorContextImpl.builder()
                .setEarlyResultsConsumer(consumeEarlyResults ? executorContext.getEarlyResultsConsumer() : null)
                .setFeedback(getFeedback())
                .setSubqueryReplacer(this)
                .setQueryDefinition(query)
                .setApplicationContext(executorContext.getApplicationContext())
                .setFetchSize(executorContext.getFetchSize())
                .setQueryTimeout(executorContext.getQueryTimeout())
                .build();
    }

    protected void reportQueryFinished() {
        // default implementation only logs
        LOG.fine("reportQueryFinished");
    }

    /**
     * All non-SQL subqueries run before the main query, because the SQL text may hold placeholders
     * that need their results. If cancelled between subqueries, an empty list is returned.
     */
    private List<?> executeImpl(final QueryDefinition query) {
        // execute non-sql subqueries first
        for (final NonSqlQueryDefinition l1Def : query.getNonSqlSearches()) {
            executeNonSqlQuery(l1Def, /*consume early*/ false); // this level computes dependent subqueries but does no consumption
            if (getFeedback().isCancelled()) {
                return ImmutableList.of();
            }
        }
        // then main results
        List<?> result;
        if (query instanceof NonSqlQueryDefinition) {
            NonSqlQueryDefinition nQ = (NonSqlQueryDefinition) query;
            final List<List<?>> sameTableResults = sameTableResults(nQ);
            if (!hasResult(nQ)) {
                // Early results are reported only when no earlier subquery produced a non-empty
                // result and no subquery on the same table produced any result, since otherwise
                // the intersection below can still remove hits.
                executeNonSqlQuery(nQ, /*consume early*/ areAllMapValuesEmpty(nonSqlResults) && sameTableResults.isEmpty());
            }
            result = nonSqlResults.get(nQ.getUuid());
            // intersect with the other non-sql results of the root's own table, keeping the root's
            // order; those of other entities hold that entity's ids, which the root's filter query
            // has already applied
            for (final List<?> other : sameTableResults) {
                result = Lists.newArrayList(result);
                result.retainAll(new HashSet<Object>(other));
            }
        } else if (query instanceof SQLParamQueryDefinition) {
            SQLParamQueryDefinition sqlQ = (SQLParamQueryDefinition) query;
            result = executeSqlQuery(sqlQ);
        } else {
            throw new IllegalArgumentException("Unknown type of query definition: " + query);
        }
        // Null IDs are dropped, and the returned list is immutable.
        return ImmutableList.copyOf(Iterables.filter(result, Predicates.notNull()));
    }

    private static TableDefinition tableOf(final QueryDefinition definition) {
        return definition.getSelectColumn() == null ? null : definition.getSelectColumn().getTable();
    }

    // the results, even empty ones, that the other subqueries on the same table already have
    private List<List<?>> sameTableResults(final NonSqlQueryDefinition query) {
        final List<List<?>> results = Lists.newArrayList();
        for (final NonSqlQueryDefinition other : query.getNonSqlSearches()) {
            if (other != query && hasResult(other) && Objects.equals(tableOf(other), tableOf(query))) {
                results.add(nonSqlResults.get(other.getUuid()));
            }
        }
        return results;
    }

    private List<?> executeSqlQuery(final SQLParamQueryDefinition sqlQuery) {
        final ExecutorContextImpl ctx = createExecutorContext(true, sqlQuery);
        List<?> result = QueryExecutors.getExecutor(ctx).get().run();
        reportQueryFinished();
        return result;
    }

    /**
     * Returns {@code true} if the map is empty or all its values are null or empty.
     */
    @VisibleForTesting
    static boolean areAllMapValuesEmpty(final Map<UUID, List<?>> map) {
        for (final List<?> list : map.values()) {
            if (list != null && !list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // append nonsql result as an IN list for the db type
    private void appendNonSqlResult(final StringBuilder builder, final QueryDefinition definition) {
        // assume all prior queries executed!
        final List<?> structuredResult = nonSqlResults.get(definition.getUuid());
        // Replacement assumes every referenced subquery has already run; a missing entry means the
        // order was broken.
        if (structuredResult == null) {
            throw new IllegalStateException();
        }
        final SQLElementFactory factory = new SQLElementFactory(dbInfo);
        final SQLWhereClauseElement inList = factory.createWhereClauseInListElement(definition.getSelectColumn(), structuredResult);
        inList.appendTo(builder, new TermEncoder(dbInfo));
    }

    // replaces non-sql subquery placeholders with their results
    @Override
    public String replaceSQLQuery(final String query, final Collection<? extends QueryDefinition> nested) {

        // A null query is returned as null; text outside placeholders is copied unchanged.
        if (query == null) {
            return null;
        }
        final Matcher matcher = SUBQUERY_PATTERN.matcher(query);
        final StringBuilder sb = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            sb.append(query, last, matcher.start());
            final String uuidText = matcher.group(1);
            final QueryDefinition definition = findDefinition(uuidText, nested);
            if (hasResult(definition)) {
                appendNonSqlResult(sb, definition);
            } else {
                throw new IllegalStateException("No result for search: " + definition.getUuid());
            }
            last = matcher.end();
        }
        if (last < query.length()) {
            sb.append(query, last, query.length());
        }

        return sb.toString();
    }

    // return subquery for uuid given in query
    private QueryDefinition findDefinition(final String uuidText, final Collection<? extends QueryDefinition> defs) {
        for (final QueryDefinition def : defs) {
            // The UUID comparison ignores case; an unknown UUID throws rather than leaving the
            // placeholder in the SQL.
            if (def.getUuid().toString().equalsIgnoreCase(uuidText)) {
                return def;
            }
        }
        throw new IllegalArgumentException(uuidText);
    }

    @Override
    public String toString() {
        return "Executor[" + "uuid=" + (getQueryDef() == null ? "not-set" : getQueryDef().getUuid().toString()) + ']';
    }

    // execute *this* query + calculate dependencies
    private void executeNonSqlQuery(final NonSqlQueryDefinition query, final boolean consumeEarlyResults) {
        List results = null;
        final ExecutorContextImpl ctx = createExecutorContext(consumeEarlyResults, query);
        Optional<QueryExecutor> nonSQLExecutor = QueryExecutors.getExecutor(ctx);
        if (nonSQLExecutor.isPresent()) {
            results = nonSQLExecutor.get().run();
            // Results are stored even when empty, so hasResult still counts the subquery as done.
            nonSqlResults.put(query.getUuid(), results);
            reportQueryFinished();
        } else {
            throw new IllegalArgumentException("Unknown non-sql query definition type: " + query);
        }
    }

    private DFFeedback getFeedback() {
        return executorContext.getFeedback();
    }

    private QueryDefinition getQueryDef() {
        // Only valid for contexts built with setMainQueryDefinition; any other definition makes
        // this cast throw.
        return ((ExecutorContextImpl.MainQueryDefinition) executorContext.getQueryDefinition()).getQueryDefinition();
    }

    public void initContext(final ExecutorContext context) {
        this.executorContext = context;
    }

    public ExecutorContext getContext() {
        return executorContext;
    }

    @Override
    public List<?> run() {
        return execute();
    }

    /**
     * Provider for this class
     */
    @ServiceProvider(service = QueryExecutorProvider.class)
    public static final class Provider implements QueryExecutorProvider {

        @Override
        public QueryExecutor getExecutor(final ExecutorContext context) {
            if (!(context.getQueryDefinition() instanceof ExecutorContextImpl.MainQueryDefinition)) {
                // not a main query definition
                return null;
            }

            // The executor comes from the application context as a bean, so autowired fields such
            // as dbInfo are injected. A new bean per call is needed because instances are
            // single-use.
            final Executor queryExecutor = context.getApplicationContext().getBean(LocalQueryExecutor.class);
            queryExecutor.initContext(context);
            return queryExecutor;
        }
    }
}
