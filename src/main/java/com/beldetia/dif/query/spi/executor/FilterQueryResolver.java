package com.beldetia.dif.query.spi.executor;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.openide.util.NbBundle;

/**
 * Defines a service which calculates the filter query of a query. It is used by {@link QueryExecutor}
 * instances to filter their results.
 */
public abstract class FilterQueryResolver {

    /** Name of the internal implementation class. */
    private static final String IMPL_CLASS = "com.beldetia.dif.query.impl.executor.FilterQueryResolverImpl";

    /**
     * Constructor.
     * @throws IllegalStateException If the implementing class is not <code>FilterQueryResolverImpl</code> in the
     * <code>com.beldetia.dif.query.impl.executor</code> package.
     */
    protected FilterQueryResolver() {
        // The check compares the exact runtime class name, so a subclass of
        // FilterQueryResolverImpl fails here as well, not only a foreign implementation.
        Preconditions.checkState(IMPL_CLASS.equals(getClass().getName()),
                NbBundle.getMessage(FilterQueryResolver.class, "EXC_ForInternalUse"));
    }

    /**
     * Runs the filter query and returns the list of IDs of the filtered objects, or an empty <code>Optional</code>
     * if there is nothing to filter by.
     *
     * @param context The current execution context.
     * @return The return value of the filter query, or an empty <code>Optional</code>.
     */
    public abstract Optional<ImmutableList<Comparable<?>>> resolveFilterQuery(ExecutorContext context);
}
