/*
 * Stores per-user item data in the inventory table through the platform's JdbcTemplate, with
 * schema, item, user and type as the composite primary key. Adding deletes any row with that key
 * before inserting, so it replaces the entry, and reading returns the matching row's data or null.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Per-user data of the items, one row for each schema, item, user and type.
 */
final class JdbcItemInventoryDao implements IjcItemInventoryDao {

    private static final String TABLE = IjcSchemaDaoFactory.INVENTORY_TABLE;

    private final JdbcTemplate jdbc;

    JdbcItemInventoryDao(DatabasePlatform platform) {
        this.jdbc = Preconditions.checkNotNull(platform, "platform").getJdbcTemplate();
    }

    /**
     * Called from JdbcMetadataDao.createDatabaseArtifacts, and it does nothing when the table
     * exists.
     */
    static void createTable(DatabasePlatform platform) {
        IjcSchemaDaoFactoryImpl.createTable(platform, TABLE, "SCHEMA_ID VARCHAR(255) NOT NULL, "
                + "ITEM_ID VARCHAR(255) NOT NULL, USERNAME VARCHAR(255) NOT NULL, INVENTORY_TYPE VARCHAR(64) NOT NULL, "
                + "ITEM_DATA CLOB, PRIMARY KEY (SCHEMA_ID, ITEM_ID, USERNAME, INVENTORY_TYPE)");
    }

    @Override
    public void addUserInventory(IjcItemInventoryDto dto) {
        // Delete then insert, so adding the same key again replaces the row instead of violating
        // the primary key. They are two separate statements, and between them the entry is absent.
        removeUserInventory(dto.getSchemaId(), dto.getItemId(), dto.getUsername(), dto.getType());
        jdbc.update("INSERT INTO " + TABLE + " (SCHEMA_ID, ITEM_ID, USERNAME, INVENTORY_TYPE, ITEM_DATA) "
                + "VALUES (?, ?, ?, ?, ?)", dto.getSchemaId(), dto.getItemId(), dto.getUsername(), dto.getType(),
                dto.getData());
    }

    @Override
    public String getUserInventory(String schemaId, String itemId, String username, String type) {
        List<String> data = jdbc.queryForList("SELECT ITEM_DATA FROM " + TABLE + " WHERE SCHEMA_ID = ? AND ITEM_ID = ? "
                + "AND USERNAME = ? AND INVENTORY_TYPE = ?", String.class, schemaId, itemId, username, type);
        // The primary key allows at most one row. No row gives null, and so does a stored null.
        return data.isEmpty() ? null : data.get(0);
    }

    @Override
    public void removeUserInventory(String schemaId, String itemId, String username, String type) {
        // Deleting an absent entry changes nothing and raises no error.
        jdbc.update("DELETE FROM " + TABLE + " WHERE SCHEMA_ID = ? AND ITEM_ID = ? AND USERNAME = ? "
                + "AND INVENTORY_TYPE = ?", schemaId, itemId, username, type);
    }
}
