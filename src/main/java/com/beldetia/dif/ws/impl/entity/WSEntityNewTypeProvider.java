/*
 * Registered as an EntityNewTypeProvider service through the NetBeans lookup. For a given entities
 * container it offers a single new-entity type, a NewWSEntityNT, in an immutable list built on
 * each call.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.List;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = EntityNewTypeProvider.class)
public final class WSEntityNewTypeProvider
        implements EntityNewTypeProvider {

    @Override
    public List<DFNewType<DFEntity>> getNewTypes(
            DBEntitiesContainer container) {
        return ImmutableList.<DFNewType<DFEntity>>of(new NewWSEntityNT(container));
    }
}
