package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;

import java.util.List;

/**
 * The ordered items of one kind that a parent item holds.
 */
public interface DFContainer<E extends DFItem> {

    List<E> getItems();

    E findItemById(String id);

    /** The kinds of new items that can be created in this container. */
    List<DFNewType<E>> getNewTypes();

    /** Deletes the item, with its database artifacts when asked. */
    void remove(E item, boolean destroyArtifacts, DFEnvironmentRW env);
}
