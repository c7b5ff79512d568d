/*
 * NewTypeProvider fixed to DFList items and the lists container, usable with
 * NewTypeProviders.getNewTypes.
 */
package com.beldetia.dif.db.spi.list;

import com.beldetia.dif.db.api.list.ListsContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFList;

public interface ListNewTypeProvider extends NewTypeProvider<DFList, ListsContainer> {
}
