/*
 * Registers, through the NetBeans ServiceProvider lookup, an SQL filter extra property that
 * applies to DFEntity items.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.support.SQLFilterProperty;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.ExtraDFItemProperty;

import org.openide.util.lookup.ServiceProvider;

/**
 * {@link DFEntity} SQL filter settings.
 *
 */
@ServiceProvider(service = ExtraDFItemProperty.class)
public final class EntitySQLFilterProperty extends SQLFilterProperty<DFEntity> {

    /**
     * Names DFEntity as the item type that the inherited filter logic works with.
     */
    @Override
    protected Class<DFEntity> getFilterClass() {
        return DFEntity.class;
    }
}
