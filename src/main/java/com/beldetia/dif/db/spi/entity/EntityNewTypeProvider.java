/*
 * NewTypeProvider fixed to DFEntity items and the DB entities container, usable as
 * NewTypeProviders.getNewTypes provider class.
 */
package com.beldetia.dif.db.spi.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFEntity;

public interface EntityNewTypeProvider extends NewTypeProvider<DFEntity, DBEntitiesContainer> {
}
