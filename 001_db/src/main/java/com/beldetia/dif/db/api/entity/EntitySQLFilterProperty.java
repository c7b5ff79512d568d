package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.support.SQLFilterProperty;
import com.im.df.api.ddl.DFEntity;

/**
 * {@link DFEntity} SQL filter settings.
 *
 */
public final class EntitySQLFilterProperty extends SQLFilterProperty<DFEntity> {

    @Override
    protected Class<DFEntity> getFilterClass() {
        return DFEntity.class;
    }
}
