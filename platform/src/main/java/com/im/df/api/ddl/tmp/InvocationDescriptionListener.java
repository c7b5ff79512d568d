package com.im.df.api.ddl.tmp;

import com.im.ijcs.api.ddl.dto.InvocationDescription;

/**
 * Hears each invocation description once all its changes are applied.
 */
public interface InvocationDescriptionListener {

    /**
     * Called after the description's changes are applied, so the model already shows them.
     */
    void invocationDescription(InvocationDescription description);
}
