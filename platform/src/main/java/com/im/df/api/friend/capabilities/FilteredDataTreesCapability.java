package com.im.df.api.friend.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;

import java.util.List;

/** Access to the data trees of a schema that the user's filter hides. */
public interface FilteredDataTreesCapability extends DFCapability {

    /** True for a data tree that exists but is hidden by the filter. */
    boolean isFiltered(String dataTreeId);

    /** Adds the data tree to the visible ones; true when it exists. */
    boolean makeDataTreeVisible(String dataTreeId);

    /** All data trees, hidden ones included. */
    List<DFDataTree> getAllDataTrees();
}
