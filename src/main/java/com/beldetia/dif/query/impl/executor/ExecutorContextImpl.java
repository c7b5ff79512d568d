/*
 * Holds, immutably, everything an executor needs: the query definition, feedback, fetch size,
 * timeout, early-results consumer, subquery replacer and Spring application context. Instances
 * come only from the Builder. Construction throws NullPointerException for a null definition or
 * application context; the other values may be null or zero. setMainQueryDefinition wraps a root
 * definition in MainQueryDefinition, which Executor.Provider recognises. setQueryDefinition stores
 * the definition as given, which is how Executor builds contexts for its subqueries.
 */
package com.beldetia.dif.query.impl.executor;

import com.beldetia.dif.query.api.QueryDefinition;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.SubqueryReplacer;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

import org.springframework.context.ApplicationContext;

/**
 * An immutable implementation of the executor context object
 *
 */
public final class ExecutorContextImpl extends ExecutorContext {

    /**
     * For the root execution this is the MainQueryDefinition wrapper, not the caller's definition.
     */
    private final QueryDefinition queryDefinition;
    private final DFFeedback feedback;
    /**
     * Passed through unchanged; if the builder setter is never called the value is 0.
     */
    private final int fetchSize;
    private final int queryTimeout;
    /**
     * Null means no early results. Executor passes null for subqueries whose results may still be
     * narrowed.
     */
    private final EarlyResultsConsumer earlyResultsConsumer;
    /**
     * Executor sets itself here so nested executors can replace nonSql placeholders with result
     * lists; DefaultQueryService leaves it null.
     */
    private final SubqueryReplacer subqueryReplacer;
    private final ApplicationContext appContext;

    private ExecutorContextImpl(
            QueryDefinition queryDefinition,
            DFFeedback feedback,
            int fetchSize,
            int queryTimeout,
            EarlyResultsConsumer earlyResultsConsumer,
            SubqueryReplacer subqueryReplacer,
            ApplicationContext appContext) {
        // Only the definition and the application context are required; these checks make a
        // half-built context fail at build time, not during execution.
        this.queryDefinition = Preconditions.checkNotNull(queryDefinition, "Query definition cannot be null");
        this.feedback = feedback;
        this.fetchSize = fetchSize;
        this.queryTimeout = queryTimeout;
        this.earlyResultsConsumer = earlyResultsConsumer;
        this.subqueryReplacer = subqueryReplacer;
        this.appContext = Preconditions.checkNotNull(appContext, "Application context cannot be null");
    }

    @Override
    public QueryDefinition getQueryDefinition() {
        return queryDefinition;
    }

    @Override
    public DFFeedback getFeedback() {
        return feedback;
    }

    @Override
    public EarlyResultsConsumer getEarlyResultsConsumer() {
        return earlyResultsConsumer;
    }

    @Override
    public SubqueryReplacer getSubqueryReplacer() {
        return subqueryReplacer;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return appContext;
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public int getQueryTimeout() {
        return queryTimeout;
    }

    /**
     * Each call returns a new Builder, so no state leaks between contexts.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private QueryDefinition queryDefinition;
        private DFFeedback feedback;
        private int fetchSize;
        private int queryTimeout;
        private EarlyResultsConsumer earlyResultsConsumer;
        private SubqueryReplacer subqueryReplacer;
        private ApplicationContext appContext;

        /**
         * Writes the same field as setMainQueryDefinition; whichever is called last wins.
         */
        public Builder setQueryDefinition(QueryDefinition queryDefinition) {
            this.queryDefinition = queryDefinition;
            return this;
        }

        public Builder setMainQueryDefinition(QueryDefinition queryDefinition) {
            // An already wrapped definition is kept as is, so calling this twice never nests
            // wrappers. A null definition makes create throw NullPointerException.
            this.queryDefinition = queryDefinition instanceof MainQueryDefinition
                    ? queryDefinition
                    : MainQueryDefinition.create(queryDefinition);
            return this;
        }

        public Builder setFeedback(DFFeedback feedback) {
            this.feedback = feedback;
            return this;
        }

        public Builder setFetchSize(int fetchSize) {
            this.fetchSize = fetchSize;
            return this;
        }

        public Builder setQueryTimeout(int queryTimeout) {
            this.queryTimeout = queryTimeout;
            return this;
        }

        public Builder setEarlyResultsConsumer(EarlyResultsConsumer earlyResultsConsumer) {
            this.earlyResultsConsumer = earlyResultsConsumer;
            return this;
        }

        public Builder setSubqueryReplacer(SubqueryReplacer subqueryReplacer) {
            this.subqueryReplacer = subqueryReplacer;
            return this;
        }

        public Builder setApplicationContext(ApplicationContext appContext) {
            this.appContext = appContext;
            return this;
        }

        /**
         * May be called repeatedly; each call builds a separate context from the builder's current
         * values.
         */
        public ExecutorContextImpl build() {
            return new ExecutorContextImpl(queryDefinition, feedback, fetchSize, queryTimeout,
                    earlyResultsConsumer, subqueryReplacer, appContext);
        }
    }

    /**
     * Wrapper marking the main query definition of an execution. The wrapped
     * definition cannot be null.
     */
    static final class MainQueryDefinition extends QueryDefinition {

        /**
         * The caller's real root definition. Executor retrieves it through getQueryDefinition
         * before running subqueries.
         */
        private final QueryDefinition queryDefinition;

        private static MainQueryDefinition create(final QueryDefinition queryDefinition) {
            Preconditions.checkNotNull(queryDefinition, "The wrapped query definition cannot be null.");
            return new MainQueryDefinition(queryDefinition);
        }

        private MainQueryDefinition(final QueryDefinition queryDefinition) {
            this.queryDefinition = queryDefinition;
        }

        public QueryDefinition getQueryDefinition() {
            return queryDefinition;
        }
    }
}
