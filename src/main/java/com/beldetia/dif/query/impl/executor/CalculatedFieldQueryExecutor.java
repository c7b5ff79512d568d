/*
 * Runs a calculated-field query for an executor context whose definition is a
 * CalculatedFieldQueryDefinition. The nested Provider returns null for any other definition type;
 * otherwise it creates an executor and gives it the context. run() then casts the definition, asks
 * FilterQueryResolvers for an optional list of filter ids from that context, and lets the
 * definition either narrow those ids or find ids on its own. The feedback and early-results
 * consumer come from the same context. Each instance can run only once.
 */
package com.beldetia.dif.query.impl.executor;

import com.beldetia.dif.query.api.CalculatedFieldQueryDefinition;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.FilterQueryResolvers;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

import java.util.List;
import java.util.logging.Logger;
import org.openide.util.lookup.ServiceProvider;

/**
 * A basic query executor
 */
class CalculatedFieldQueryExecutor implements QueryExecutor<Comparable<?>> {

    private static final Logger LOG = Logger.getLogger(CalculatedFieldQueryExecutor.class.getName());

    /**
     * Set by the first run; a second run fails in checkState with IllegalStateException.
     */
    private boolean executed = false;
    private ExecutorContext context;

    @Override
    public List<? extends Comparable<?>> run() {
        return execute(getQueryDefinition());
    }

    private List<? extends Comparable<?>> execute(final CalculatedFieldQueryDefinition query) {
        Preconditions.checkState(!executed, "The executor is intended to be used only once");
        executed = true;
        // When filter ids are present, the definition receives them through filterIds; when
        // absent, findIds is used instead. In both cases a null early-results consumer becomes an
        // absent Optional.
        Optional<ImmutableList<Comparable<?>>> filterQueryIDs = FilterQueryResolvers.resolveFilterQuery(context);
        return filterQueryIDs.isPresent()
            ? query.filterIds(filterQueryIDs.get(), getFeedback(), Optional.fromNullable(getConsumer()))
            : query.findIds(getFeedback(), Optional.fromNullable((getConsumer())));
    }

    /**
     * Must be called before run, because run reads the definition from this context first.
     */
    public void initContext(final ExecutorContext context) {
        this.context = context;
    }

    public ExecutorContext getContext() {
        return context;
    }

    private DFFeedback getFeedback() {
        return context.getFeedback();
    }

    private CalculatedFieldQueryDefinition getQueryDefinition() {
        // The provider has already checked the instance type, so the cast cannot fail here.
        return (CalculatedFieldQueryDefinition) context.getQueryDefinition();
    }

    private EarlyResultsConsumer getConsumer() {
        return context.getEarlyResultsConsumer();
    }

    @ServiceProvider(service = QueryExecutorProvider.class)
    public static final class Provider implements QueryExecutorProvider {

        @Override
        public QueryExecutor getExecutor(ExecutorContext context) {
            // This guard is what keeps the cast in getQueryDefinition from failing. Any other
            // definition type yields null rather than an executor.
            if (!(context.getQueryDefinition() instanceof CalculatedFieldQueryDefinition)) {
                return null;
            }
            CalculatedFieldQueryExecutor executor = new CalculatedFieldQueryExecutor();
            executor.initContext(context);
            return executor;
        }
    }

}
