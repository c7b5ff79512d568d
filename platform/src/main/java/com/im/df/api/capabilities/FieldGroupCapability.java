package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

import java.util.List;

/** The group values a field stands for, e.g. the column group of a pivot field. */
public interface FieldGroupCapability extends DFCapability {

    /**
     * Comparable, so the group values can be sorted.
     */
    List<Comparable<?>> getGroups();
}
