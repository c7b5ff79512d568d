package com.im.df.api.friend.data.request;

import com.beldetia.ijc.commons.datarequest.api.DataTree;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;

/**
 * Builds the data tree of a schema that a data request describes.
 */
public interface DataTreeFactory {

    /**
     * Builds the data tree in the given schema from the request's tree description.
     */
    DFDataTree createDataTree(DFSchema schema, DataTree dataTree);
}
