package com.im.df.api.ddl.tmp;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.List;

/**
 * Hears the model changes a schema has applied.
 */
public interface ModelChangeListener {

    /**
     * Called with a batch of applied changes, not once per change.
     */
    void operationChange(List<ModelChangeDescription> changes);
}
