package com.beldetia.ijc.db.dao.schema.api;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes the stored schema items.
 */
public interface IjcMetadataDao {

    /** Creates the metadata tables unless they exist. */
    void createDatabaseArtifacts();

    /** The stored schemas by id; empty when the metadata tables do not exist. */
    Map<String, IjcSchemaDto> getAllSchemas();

    /** Stores a new item after the items stored so far. */
    void addIJCSchemaItem(String id, String parentId, String schemaId, String type, String implType, String data);

    /** The stored item of that id, or null. */
    IjcSchemaDto getIJCSchemaItem(String id);

    /** The items of the schema, the schema itself included, in their stored order. */
    List<IjcSchemaDto> getIJCSchemaItems(String schemaId);

    /** Replaces the implementation type and data of the item; false when no such item is stored. */
    boolean updateIJCSchemaItem(String id, String implType, String data);

    /** Deletes the item and the items under it. */
    void deleteIJCSchemaItem(String id);

    /** Gives the items, in the sequence of ids, the places in the stored order that they hold now. */
    void reorderIJCSchemaItems(List<String> ids);
}
