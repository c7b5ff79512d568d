package com.beldetia.dif.query.spi.executor;

import com.beldetia.dif.query.api.QueryDefinition;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

import org.openide.util.NbBundle;
import org.springframework.context.ApplicationContext;

/**
 * Defines the context that {@link QueryExecutor} needs during the execution of a query.
 */
public abstract class ExecutorContext {

    /** Name of the internal implementation class. */
    private static final String IMPL_CLASS = "com.beldetia.dif.query.impl.executor.ExecutorContextImpl";

    /** Name of the implementation for testing. */
    private static final String IMPL_CLASS_TEST = "com.beldetia.dif.query.spi.executor.ExecutorContextForTesting";

    /**
     * Constructor.
     * @throws IllegalStateException If the implementing class is neither <code>ExecutorContextImpl</code> in the
     * <code>com.beldetia.dif.query.impl.executor</code> package nor <code>ExecutorContextForTesting</code>.
     */
    protected ExecutorContext() {
        // The check uses the runtime class name, so only these two exact classes may extend this
        // one; any other subclass, even one in the same package, fails on construction.
        String className = getClass().getName();
        // The message comes from the bundle of ExecutorContext itself, so the key
        // EXC_ForInternalUse has to exist in that bundle for every subclass.
        Preconditions.checkState(IMPL_CLASS.equals(className) || IMPL_CLASS_TEST.equals(className),
                NbBundle.getMessage(ExecutorContext.class, "EXC_ForInternalUse"));
    }

    /**
     * Getter for the early results consumer that can be used to show the first results before the query finishes.
     */
    public abstract EarlyResultsConsumer getEarlyResultsConsumer();

    /**
     * Returns the feedback that can be used to inform the GUI about the progress of a query.
     */
    public abstract DFFeedback getFeedback();

    /**
     * Getter for the query that this executor has to run.
     *
     * @return The query to run.
     */
    public abstract QueryDefinition getQueryDefinition();

    /**
     * Getter for an object that replaces the Beldetia SQL reference format (<code>{query:<i>queryID</i>}</code>) to real table names.
     *
     * @return The subquery replacer.
     */
    public abstract SubqueryReplacer getSubqueryReplacer();

    /**
     * Returns the current {@link ApplicationContext}.
     *
     * @return The current {@link ApplicationContext}.
     */
    public abstract ApplicationContext getApplicationContext();

    /**
     * Returns the fetch size query-related parameter value.
     *
     * @return The fetch size value.
     */
    public abstract int getFetchSize();

    /**
     * Returns the query timeout query-related parameter value.
     *
     * @return The query timeout value.
     */
    public abstract int getQueryTimeout();
}
