package com.beldetia.ijc.db.dao.schema.api;

/**
 * Reads and writes per-user data of schema items.
 */
public interface IjcItemInventoryDao {

    /** Stores the entry, replacing the one with the same schema, item, user and type. */
    void addUserInventory(IjcItemInventoryDto dto);

    /** The entry's data, or null when there is none. */
    String getUserInventory(String schemaId, String itemId, String username, String type);

    /**
     * The four parts together name the entry, the same key addUserInventory replaces on.
     */
    void removeUserInventory(String schemaId, String itemId, String username, String type);
}
