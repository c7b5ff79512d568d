/*
 * Gives each lists container exactly one new type, a ListNT for that container.
 */
package com.beldetia.dif.db.api.list;

import com.beldetia.dif.db.spi.list.ListNewTypeProvider;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/** Offers lists of values of an entity. */
@ServiceProvider(service = ListNewTypeProvider.class)
public final class ListNTProvider implements ListNewTypeProvider {

    @Override
    public List<DFNewType<DFList>> getNewTypes(ListsContainer parent) {
        // Each call makes a new ListNT, so each caller gets its own lazily created options.
        return Collections.<DFNewType<DFList>>singletonList(new ListNT(parent));
    }
}
