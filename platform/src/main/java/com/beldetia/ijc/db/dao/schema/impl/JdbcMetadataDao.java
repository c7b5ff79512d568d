/*
 * Keeps schema items in the metadata table, each with its parent, schema, kind, implementation
 * type, data and an ITEM_ORDER number. Adding takes the largest ITEM_ORDER plus one, reads sort by
 * it, and reordering moves the existing numbers among the items given. Deleting walks down
 * PARENT_ID so that children go before their parent. Only getAllSchemas checks for the table, so
 * createDatabaseArtifacts must run before the other calls.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * The stored schema items in one table; ITEM_ORDER keeps them in the order they were added.
 */
final class JdbcMetadataDao implements IjcMetadataDao {

    private static final String TABLE = IjcSchemaDaoFactory.METADATA_TABLE;
    /**
     * This order matches MAPPER's indexes 1 to 6 and the first six insert placeholders, so change
     * them together.
     */
    private static final String COLUMNS = "ITEM_ID, PARENT_ID, SCHEMA_ID, ITEM_TYPE, IMPL_TYPE, ITEM_DATA";
    private static final RowMapper<IjcSchemaDto> MAPPER = (rs, i) -> new IjcSchemaDto(rs.getString(1),
            rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6));

    private final DatabasePlatform platform;
    private final JdbcTemplate jdbc;

    JdbcMetadataDao(DatabasePlatform platform) {
        this.platform = Preconditions.checkNotNull(platform, "platform");
        this.jdbc = platform.getJdbcTemplate();
    }

    /** Creates the item table and the per-user data table of {@link IjcItemInventoryDao}. */
    @Override
    public void createDatabaseArtifacts() {
        // ITEM_ORDER is NOT NULL, so every insert must compute it.
        IjcSchemaDaoFactoryImpl.createTable(platform, TABLE, "ITEM_ID VARCHAR(255) NOT NULL PRIMARY KEY, "
                + "PARENT_ID VARCHAR(255), SCHEMA_ID VARCHAR(255) NOT NULL, ITEM_TYPE VARCHAR(64) NOT NULL, "
                + "IMPL_TYPE VARCHAR(255), ITEM_DATA CLOB, ITEM_ORDER BIGINT NOT NULL");
        JdbcItemInventoryDao.createTable(platform);
    }

    @Override
    public Map<String, IjcSchemaDto> getAllSchemas() {
        Map<String, IjcSchemaDto> schemas = new LinkedHashMap<>();
        // Without the table, this returns an empty map instead of failing.
        if (IjcSchemaDaoFactoryImpl.tableExists(platform, TABLE)) {
            for (IjcSchemaDto dto : jdbc.query("SELECT " + COLUMNS + " FROM " + TABLE
                    + " WHERE ITEM_TYPE = ? ORDER BY ITEM_ORDER", MAPPER, "SCHEMA")) {
                schemas.put(dto.getId(), dto);
            }
        }
        return schemas;
    }

    @Override
    public void addIJCSchemaItem(String id, String parentId, String schemaId, String type, String implType,
            String data) {
        // MAX over an empty table is null, so the first item gets 1. With orders 1, 2 and 5, the
        // new item gets 6. The read and the insert are separate statements.
        Long last = jdbc.queryForObject("SELECT MAX(ITEM_ORDER) FROM " + TABLE, Long.class);
        jdbc.update("INSERT INTO " + TABLE + " (" + COLUMNS + ", ITEM_ORDER) VALUES (?, ?, ?, ?, ?, ?, ?)",
                id, parentId, schemaId, type, implType, data, last == null ? 1L : last + 1);
    }

    @Override
    public IjcSchemaDto getIJCSchemaItem(String id) {
        List<IjcSchemaDto> found = jdbc.query("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE ITEM_ID = ?",
                MAPPER, id);
        // ITEM_ID is the primary key, so there is at most one match.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<IjcSchemaDto> getIJCSchemaItems(String schemaId) {
        return jdbc.query("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE SCHEMA_ID = ? ORDER BY ITEM_ORDER",
                MAPPER, schemaId);
    }

    @Override
    public boolean updateIJCSchemaItem(String id, String implType, String data) {
        // Only IMPL_TYPE and ITEM_DATA change, and an update count above zero means the item
        // exists.
        return jdbc.update("UPDATE " + TABLE + " SET IMPL_TYPE = ?, ITEM_DATA = ? WHERE ITEM_ID = ?",
                implType, data, id) > 0;
    }

    @Override
    public void deleteIJCSchemaItem(String id) {
        // Recurses into each child before deleting this item, so the whole subtree goes. An id
        // with no rows deletes nothing.
        for (String child : jdbc.queryForList("SELECT ITEM_ID FROM " + TABLE + " WHERE PARENT_ID = ?",
                String.class, id)) {
            deleteIJCSchemaItem(child);
        }
        jdbc.update("DELETE FROM " + TABLE + " WHERE ITEM_ID = ?", id);
    }

    @Override
    public void reorderIJCSchemaItems(List<String> ids) {
        // Collects the current ITEM_ORDER values of the listed items. An id with no row makes
        // queryForObject throw before any update.
        List<Long> places = new ArrayList<>();
        for (String id : ids) {
            places.add(jdbc.queryForObject("SELECT ITEM_ORDER FROM " + TABLE + " WHERE ITEM_ID = ?", Long.class, id));
        }
        // Once sorted, the numbers go back to the ids in list order. Items A, B and C holding 7, 2
        // and 4, listed as C, A, B, get C=2, A=4 and B=7, while other items keep their numbers.
        Collections.sort(places);
        for (int i = 0; i < ids.size(); i++) {
            jdbc.update("UPDATE " + TABLE + " SET ITEM_ORDER = ? WHERE ITEM_ID = ?", places.get(i), ids.get(i));
        }
    }
}
