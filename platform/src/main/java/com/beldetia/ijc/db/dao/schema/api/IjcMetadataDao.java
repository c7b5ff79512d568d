package com.beldetia.ijc.db.dao.schema.api;

import java.util.Map;

/**
 * Reads and writes the stored schema items.
 */
public interface IjcMetadataDao {

    /** Creates the metadata tables unless they exist. */
    void createDatabaseArtifacts();

    /** The stored schemas by id. */
    Map<String, IjcSchemaDto> getAllSchemas();

    void addIJCSchemaItem(String id, String parentId, String schemaId, String type, String implType, String data);
}
