package com.beldetia.dif.db.api.schema;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.dml.DFDeleteDescription;
import com.im.df.api.dml.DFSchemaDataProvider;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Abstract base of the data providers of database backed schemas.
 * 
 */
public abstract class DBSchemaDataProviderAbstract implements DFSchemaDataProvider {

    /**
     * Progress message shown while values are queried.
     */
    @VisibleForTesting
    public static final String MSG_QUERYING = "Querying for values";

    /**
     * A factory for {@link DBSchemaDataProviderAbstract}s.
     * 
     */
    public interface Factory {

        /**
         * Creates a {@link DBSchemaDataProviderAbstract} instance based on the specified <tt>schemaImpl</tt> instance.
         * 
         * @param schemaImpl
         *            the wrapped schema
         * @return a {@link DBSchemaDataProviderAbstract} implementation
         */
        DBSchemaDataProviderAbstract create(DBSchemaImpl schemaImpl);
    }

    /**
     * Informs the implementation of {@link DBSchemaDataProviderAbstract} whether an editor session is starting or ending.
     * 
     * @param active
     *            true if the session is starting, false otherwise
     */
    public abstract void setDmlEditorRole(boolean active);

    /**
     * Deletes the data specified in <tt>description</tt>.
     * 
     * @param description
     *            the {@link DFDeleteDescription} describing what to delete
     * @param environment
     *            the environmental information
     */
    public abstract void deleteData(DFDeleteDescription description, DFEnvironmentRO environment);

    /**
     * Gets the transaction manager on this {@link DBSchemaDataProviderAbstract}.
     * 
     * @return the {@link PlatformTransactionManager} instance
     */
    protected abstract PlatformTransactionManager getTransactionManager();

}
