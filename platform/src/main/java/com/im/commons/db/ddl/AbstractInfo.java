package com.im.commons.db.ddl;

import java.io.Serializable;

/**
 * A catalogue description that a DDL operation reports as created, changed or dropped; it puts
 * itself into, or takes itself out of, the schema's {@link DBItemsCache}.
 */
public abstract class AbstractInfo implements Serializable {

    /**
     * @param parentID the id of the item the change belongs to, for a column the schema-qualified
     * name of its table
     */
    public abstract void addToModel(String parentID, DBItemsCache cache);

    /**
     * Takes the item out of the cache under the same parentID that addToModel used.
     */
    public abstract void removeFromModel(String parentID, DBItemsCache cache);
}
