package com.beldetia.ijc.db.dao.schema.api;

import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;

import org.openide.util.Lookup;

/**
 * Creates the DAOs of the metadata tables; the implementation is found in the default lookup.
 */
public interface IjcSchemaDaoFactory {

    static IjcSchemaDaoFactory getInstance() {
        return Preconditions.checkNotNull(Lookup.getDefault().lookup(IjcSchemaDaoFactory.class),
                "No IjcSchemaDaoFactory registered");
    }

    IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform);

    IjcLoggingDao createIjcLoggingDao(DatabasePlatform platform);

    IjcItemInventoryDao createIjcItemInventoryDao(DatabasePlatform platform);
}
