package com.im.df.api.support;

import com.im.df.api.ddl.DFItem;

/**
 * An item was used after it had been deleted from its schema.
 */
public class IllegalItemStateException extends IllegalStateException {

    /** @param item the item no longer valid; the message names it. */
    public IllegalItemStateException(DFItem item, String message) {
        // Only the message is kept; the item is not stored in the exception.
        super(message);
    }
}
