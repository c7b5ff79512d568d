package com.beldetia.ijc.db.dao.schema.api;

/**
 * Reads and writes per-user data of schema items.
 */
public interface IjcItemInventoryDao {

    /** Stores the entry, replacing the one with the same schema, item, user and type. */
    void addUserInventory(IjcItemInventoryDto dto);

    void removeUserInventory(String schemaId, String itemId, String username, String type);
}
