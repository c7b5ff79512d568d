package com.beldetia.ijc.db.dao.schema.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.im.commons.db.DatabasePlatform;

import java.util.Set;

import org.openide.util.Lookup;

/**
 * Creates the DAOs of the metadata tables; the implementation is found in the default lookup.
 */
public interface IjcSchemaDaoFactory {

    /** The stored schema items. */
    String METADATA_TABLE = "IJC_SCHEMA_ITEM";
    /** Per-user data of the items. */
    String INVENTORY_TABLE = "IJC_ITEM_INVENTORY";
    /** The invocation log. */
    String LOGGING_TABLE = "IJC_INVOCATION_LOG";
    /** The api keys of the server side (com.im.df.api.friend.server.ApiKeyStore). */
    String API_KEY_TABLE = "IJC_API_KEY";
    /** The tables of the DAOs, as the database names them. */
    Set<String> SYSTEM_TABLES = ImmutableSet.of(METADATA_TABLE, INVENTORY_TABLE, LOGGING_TABLE, API_KEY_TABLE);

    /**
     * Throws NullPointerException rather than returning null when no implementation is in the
     * default lookup.
     */
    static IjcSchemaDaoFactory getInstance() {
        return Preconditions.checkNotNull(Lookup.getDefault().lookup(IjcSchemaDaoFactory.class),
                "No IjcSchemaDaoFactory registered");
    }

    IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform);

    IjcLoggingDao createIjcLoggingDao(DatabasePlatform platform);

    IjcItemInventoryDao createIjcItemInventoryDao(DatabasePlatform platform);
}
