/*
 * Immutable carrier of one per-user data entry: the schema, item, user and type that identify it,
 * and its data.
 */
package com.beldetia.ijc.db.dao.schema.api;

/**
 * Per-user data of a schema item, of one type.
 */
public final class IjcItemInventoryDto {

    private final String schemaId;
    private final String itemId;
    private final String username;
    private final String type;
    private final String data;

    /**
     * Values are kept as given, nulls included, and nothing is checked here.
     */
    public IjcItemInventoryDto(String schemaId, String itemId, String username, String type, String data) {
        this.schemaId = schemaId;
        this.itemId = itemId;
        this.username = username;
        this.type = type;
        this.data = data;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
