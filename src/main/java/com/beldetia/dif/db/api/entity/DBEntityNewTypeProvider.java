/*
 * Registered through the NetBeans lookup as an EntityNewTypeProvider. It offers two ways to create
 * a standard entity in the given container: on a table created for it, and on a table or view that
 * already exists.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityNT;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityNT;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/**
 * Offers the standard entity on a new table and on an existing table or view.
 */
@ServiceProvider(service = EntityNewTypeProvider.class)
public final class DBEntityNewTypeProvider implements EntityNewTypeProvider {

    @Override
    public List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer parent) {
        // The list is immutable, with the new-table type first.
        return ImmutableList.<DFNewType<DFEntity>>of(new DBNewEntityNT(parent), new DBExistingEntityNT(parent));
    }
}
