package com.beldetia.dif.query.impl.executor;

import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import com.google.common.base.Optional;

import org.openide.util.Lookup;

/**
 * Picks an executor from the providers registered in the NetBeans default Lookup.
 */
final class QueryExecutors {
    
    private QueryExecutors(){
    }
    
    /**
     * Returns a QueryExecutor for the context.
     *
     * @param context the context; not null
     * @return the executor of the first provider that supports the context, or absent if none does
     */
    public static Optional<QueryExecutor> getExecutor(ExecutorContextImpl context) {
        // Provider order decides which one wins; the first non-null executor is used and the rest
        // are not asked.
        for (QueryExecutorProvider provider : Lookup.getDefault().lookupAll(QueryExecutorProvider.class)) {
            final QueryExecutor executor = provider.getExecutor(context);
            if (executor != null) {
                return Optional.of(executor);
            }
        }
        return Optional.absent();
    }

}
