/*
 * Stores api keys as rows of one table in the schema's database through the platform's
 * JdbcTemplate. Reading and adding first check whether the table exists: reading answers an empty
 * list when it does not, and adding creates it. Roles are held in one comma-joined text column and
 * split back on read, and the optional last-use time and comment are written as null when absent.
 */
package com.im.df.api.friend.server;

import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.ConnectionCallback;

/**
 * The api keys of the server side of a schema, kept in the table {@link IjcSchemaDaoFactory#API_KEY_TABLE}
 * of the schema's database, which is made when the first key is added.
 */
public final class ApiKeyStore implements IJCServerService, IJCModificationServerService {

    private static final String TABLE = IjcSchemaDaoFactory.API_KEY_TABLE;
    /**
     * The column order here is the order of the insert's placeholders and of the positional reads
     * in getApiKeys, so all three must change together.
     */
    private static final String COLUMNS = "ID, USER_NAME, KEY_VALUE, CREATED_ON, LAST_USED_ON, EXPIRES_ON, KEY_COMMENT, ROLES";

    private final DatabasePlatform platform;

    public ApiKeyStore(DatabasePlatform platform) {
        this.platform = Preconditions.checkNotNull(platform, "platform");
    }

    @Override
    public List<ApiKeyInfo> getApiKeys() {
        if (!tableExists()) {
            // Reading never creates the table; a schema with no keys added yet simply has none.
            return List.of();
        }
        return platform.getJdbcTemplate().query("SELECT " + COLUMNS + " FROM " + TABLE + " ORDER BY CREATED_ON",
                (rs, row) -> new ApiKeyInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4),
                        Optional.ofNullable(rs.getTimestamp(5)), rs.getTimestamp(6), Optional.ofNullable(rs.getString(7)),
                        rs.getString(8).isEmpty() ? List.of() : Arrays.asList(rs.getString(8).split(","))));
    }

    @Override
    public void addApiKey(ApiKeyInfo apiKey) {
        if (!tableExists()) {
            // The table is made on the first add, which is why the existence check has to run
            // before the insert.
            platform.getJdbcTemplate().execute("CREATE TABLE " + TABLE + " (ID VARCHAR(255) NOT NULL PRIMARY KEY, "
                    + "USER_NAME VARCHAR(255), KEY_VALUE VARCHAR(255) NOT NULL, CREATED_ON TIMESTAMP, "
                    + "LAST_USED_ON TIMESTAMP, EXPIRES_ON TIMESTAMP, KEY_COMMENT VARCHAR(4000), ROLES VARCHAR(4000))");
        }
        platform.getJdbcTemplate().update("INSERT INTO " + TABLE + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                apiKey.getId(), apiKey.getUserName(), apiKey.getValue(), apiKey.getCreatedOn(),
                apiKey.getLastUsedOn().orElse(null), apiKey.getExpiresOn(), apiKey.getComment().orElse(null),
                String.join(",", apiKey.getRoles()));
    }

    @Override
    public void updateApiKey(ApiKeyInfo apiKey) {
        int updated = platform.getJdbcTemplate().update("UPDATE " + TABLE + " SET USER_NAME = ?, KEY_VALUE = ?, "
                + "CREATED_ON = ?, LAST_USED_ON = ?, EXPIRES_ON = ?, KEY_COMMENT = ?, ROLES = ? WHERE ID = ?",
                apiKey.getUserName(), apiKey.getValue(), apiKey.getCreatedOn(), apiKey.getLastUsedOn().orElse(null),
                apiKey.getExpiresOn(), apiKey.getComment().orElse(null), String.join(",", apiKey.getRoles()),
                apiKey.getId());
        // Zero updated rows means no key has that id, and the check then throws
        // IllegalArgumentException.
        Preconditions.checkArgument(updated == 1, "No api key with the id %s", apiKey.getId());
    }

    private boolean tableExists() {
        return Boolean.TRUE.equals(platform.getJdbcTemplate().execute((ConnectionCallback<Boolean>) c -> {
            // Looks the table up by name in the platform's default schema through the connection's
            // metadata; any matching row counts as existing.
            try (ResultSet rs = c.getMetaData().getTables(null, platform.getDefaultSchemaName(), TABLE, null)) {
                return rs.next();
            }
        }));
    }
}
