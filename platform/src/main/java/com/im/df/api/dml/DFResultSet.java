package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;

import java.util.List;

/**
 * The rows of a data tree as shown to the user, made by {@link DFSchemaDataProvider#getDefaultResultSet}.
 */
public interface DFResultSet {

    /**
     * The tree the rows were built for; getIds lists its root entity's rows.
     */
    DFDataTree getDataTree();

    /** The ids of the root entity's rows, in the data tree's saved sort order. */
    List<? extends Comparable<?>> getIds();
}
