package com.im.df.api.ddl;

/**
 * A view of a data tree.
 */
public interface DFView extends DFItem {

    /**
     * DFSchemas.find reaches the view's schema through this tree.
     */
    DFDataTree getDataTree();
}
