package com.im.df.spi.friend;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFCapability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data trees a schema shows besides the stored ones, such as those built for data requests.
 */
public class MetadataCapability implements DFCapability {

    /**
     * Copy-on-write, so trees can be added while another thread reads the list.
     */
    private final List<DFDataTree> dataTrees = new CopyOnWriteArrayList<>();

    public List<DFDataTree> getDataTrees() {
        // A snapshot that later adds leave unchanged; ImmutableList rejects nulls, so no null tree
        // may be added.
        return ImmutableList.copyOf(dataTrees);
    }

    public void addDataTree(DFDataTree dataTree) {
        dataTrees.add(dataTree);
    }
}
