package com.im.df.api.ddl;

/**
 * A saved query on a data tree.
 */
public interface DFQuery extends DFItem {

    @Override
    Handle<DFQuery> getHandle();

    /**
     * The tree the query runs on; the query's schema is that tree's schema.
     */
    DFDataTree getDataTree();
}
