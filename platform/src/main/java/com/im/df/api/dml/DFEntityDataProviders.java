package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;

/**
 * Helpers for entity data providers.
 */
public final class DFEntityDataProviders {

    private DFEntityDataProviders() {
    }

    /**
     * The data provider of the entity, from its schema.
     */
    public static DFEntityDataProvider find(DFEntity entity) {
        // Each entity's provider comes from its own schema's data provider.
        return entity.getSchema().getDataProvider().getEntityDataProvider(entity);
    }
}
