package com.im.df.api.ddl;

import com.im.commons.progress.DFLockable;
import com.im.df.api.dml.DFSchemaDataProvider;

/**
 * A schema: the entities, relationships and data trees kept in one database.
 */
public interface DFSchema extends DFItem {

    /**
     * Narrowed to the schema's own handle type.
     */
    @Override
    Handle<DFSchema> getHandle();

    DFContainer<DFEntity> getEntities();

    DFContainer<DFRelationship> getRelationships();

    /**
     * Views, queries and scripts are not listed here; they are reached through their data trees.
     */
    DFContainer<DFDataTree> getDataTrees();

    /**
     * Reaches the rows; the model itself is read through the containers above.
     */
    DFSchemaDataProvider getDataProvider();

    /** The lock that guards changes of the schema model. */
    DFLockable getLockable();

    /** The lock that guards changes of the user item. */
    DFLockable getUserLockable(DFUserItem item);

    /** The item of this schema with the given id, or null if there is none of that type. */
    <E extends DFItem> E findItemById(String id, Class<E> type);
}
