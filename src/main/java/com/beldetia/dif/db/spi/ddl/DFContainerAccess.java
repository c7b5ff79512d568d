package com.beldetia.dif.db.spi.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;

/**
 * Partial access to a container {@link DFContainer}. Only registering the ddl-ready items. Candidats for the container are provided by transformers, for example {@link FieldFromDTOProvider}.
 */
public interface DFContainerAccess<E extends DFItem> {

    /**
     * Registers a ddl-ready item in the container. What force changes is left to the
     * implementation.
     */
    void registerItem(E item, boolean force, DFEnvironmentRW environment);
}
