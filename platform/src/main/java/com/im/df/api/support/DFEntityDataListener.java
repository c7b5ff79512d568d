package com.im.df.api.support;

import java.util.EventListener;

/**
 * Told of changes of the rows of an entity.
 */
public interface DFEntityDataListener extends EventListener {

    /**
     * One method per kind of change, each with the provider as source.
     */
    void rowsAdded(DFEntityDataEvent evt);

    void rowsUpdated(DFEntityDataEvent evt);

    void rowsDeleted(DFEntityDataEvent evt);
}
