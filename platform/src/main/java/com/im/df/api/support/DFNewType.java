package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;

import java.util.Collection;
import java.util.List;

/**
 * A kind of item that can be created in a container: its type, options and the creation itself.
 *
 * @param <T> the kind of item created.
 */
public interface DFNewType<T> {

    String getName();

    /** The implementation type of the items this new type creates. */
    String getType();

    /**
     * The capability classes that the created items carry.
     */
    List<Class> getCapabilityTypes();

    DFNewTypeOptions getOptions();

    /**
     * True when create makes exactly one item.
     */
    boolean isForCreatingSingleItem();

    /** True when the new type adds an existing artifact (a table, a column) rather than a new one. */
    boolean isForAddingExistingItem();

    /** Creates the items described by {@link #getOptions()}. */
    Collection<T> create(DFEnvironmentRW env);
}
