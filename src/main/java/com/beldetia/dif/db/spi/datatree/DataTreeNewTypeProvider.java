package com.beldetia.dif.db.spi.datatree;

import com.beldetia.dif.db.api.datatree.DataTreesContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFDataTree;

/**
 * Marker interface, only for NewTypes in the area of data trees.
 */
public interface DataTreeNewTypeProvider extends NewTypeProvider<DFDataTree, DataTreesContainer> {
}
