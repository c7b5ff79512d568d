package com.im.df.api.ddl.tmp;

/**
 * A schema that announces the model changes it applies.
 */
public interface ModelChanges {

    /**
     * Pair each add with a remove, or the listener keeps hearing this schema.
     */
    void addOperationChangeListener(ModelChangeListener listener);

    void removeOperationChangeListener(ModelChangeListener listener);
}
