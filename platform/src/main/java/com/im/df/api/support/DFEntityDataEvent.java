package com.im.df.api.support;

import java.util.EventObject;

/**
 * Rows of an entity were added, updated or deleted; the source is the entity's data provider.
 */
public class DFEntityDataEvent extends EventObject {

    /**
     * The event names no rows; listeners learn only which provider changed.
     */
    public DFEntityDataEvent(Object source) {
        super(source);
    }
}
