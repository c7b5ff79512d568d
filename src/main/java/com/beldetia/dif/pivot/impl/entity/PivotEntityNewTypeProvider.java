/*
 * Registers, through the NetBeans lookup, a provider that offers a single new-type for creating a
 * pivot entity inside a given entities container.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.List;
import org.openide.util.lookup.ServiceProvider;

/**
 * {@code pivotEntity} "new-type" extension point provider implementation.
 * 
 */
@ServiceProvider(service = EntityNewTypeProvider.class)
public final class PivotEntityNewTypeProvider implements EntityNewTypeProvider {

    @Override
    public List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer parent) {
        // The list is immutable and always has exactly one element, which is bound to the parent
        // container passed in.
        return ImmutableList.<DFNewType<DFEntity>>of(new DBNewEntityPivotNT(parent));
    }

}
