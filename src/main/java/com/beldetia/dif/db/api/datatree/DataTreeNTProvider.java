/*
 * Registered through the NetBeans lookup as a DataTreeNewTypeProvider. It offers a single way to
 * create a data tree in the given container: a DataTreeNT bound to that container.
 */
package com.beldetia.dif.db.api.datatree;

import com.beldetia.dif.db.spi.datatree.DataTreeNewTypeProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/** Offers data trees. */
@ServiceProvider(service = DataTreeNewTypeProvider.class)
public final class DataTreeNTProvider implements DataTreeNewTypeProvider {

    @Override
    public List<DFNewType<DFDataTree>> getNewTypes(DataTreesContainer parent) {
        return Collections.<DFNewType<DFDataTree>>singletonList(new DataTreeNT(parent));
    }
}
