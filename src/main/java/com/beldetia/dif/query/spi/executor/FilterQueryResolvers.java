package com.beldetia.dif.query.spi.executor;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.openide.util.Lookup;

/**
 * Utility class that contains only a convenience method to run the execution of the filter query of a query.
 */
public final class FilterQueryResolvers {

    /**
     * Private constructor.
     * <p>Only the static method is meant to be used.
     */
    private FilterQueryResolvers() {
    }

    /**
     * Just a convenience method that passes the arguments received to the method
     * {@link FilterQueryResolver#resolveFilterQuery(ExecutorContext)} of the instance provided
     * by the Lookup mechanism.
     *
     * @param context The current execution context.
     * @return The return value of the filter query, or an empty <code>Optional</code>.
     */
    public static Optional<ImmutableList<Comparable<?>>> resolveFilterQuery(ExecutorContext context) {
        // The Lookup has to provide a FilterQueryResolver; if it finds none, the lookup returns
        // null and this call throws a NullPointerException before the context is used.
        return Lookup.getDefault().lookup(FilterQueryResolver.class).resolveFilterQuery(context);
    }
}
