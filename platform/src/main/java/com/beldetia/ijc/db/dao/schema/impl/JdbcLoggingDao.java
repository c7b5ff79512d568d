/*
 * Appends one row per invocation to the logging table, and createTables makes the table only when
 * it is absent. The table has no primary key, so the same invocation id can be logged more than
 * once.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;

import java.sql.Timestamp;

/**
 * The invocation log: one row for each logged invocation.
 */
final class JdbcLoggingDao implements IjcLoggingDao {

    private static final String TABLE = IjcSchemaDaoFactory.LOGGING_TABLE;

    private final DatabasePlatform platform;

    JdbcLoggingDao(DatabasePlatform platform) {
        this.platform = Preconditions.checkNotNull(platform, "platform");
    }

    @Override
    public void createTables() {
        IjcSchemaDaoFactoryImpl.createTable(platform, TABLE, "INVOCATION_ID VARCHAR(255) NOT NULL, "
                + "SCHEMA_ID VARCHAR(255), USERNAME VARCHAR(255), STARTED TIMESTAMP, DURATION_MS BIGINT, "
                + "DESCRIPTION VARCHAR(4000)");
    }

    @Override
    public void logInvocation(String invocationId, long durationMillis, Timestamp started, String description,
            String username, String schemaId) {
        // The arguments follow the column list, not the method's parameters: schemaId and username
        // come before started.
        platform.getJdbcTemplate().update("INSERT INTO " + TABLE + " (INVOCATION_ID, SCHEMA_ID, USERNAME, STARTED, "
                + "DURATION_MS, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?)", invocationId, schemaId, username, started,
                durationMillis, description);
    }
}
