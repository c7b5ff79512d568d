package com.beldetia.ijc.db.dao.schema.api;

import java.sql.Timestamp;

/**
 * Writes the invocation log.
 */
public interface IjcLoggingDao {

    /** Creates the logging tables unless they exist. */
    void createTables();

    /**
     * Each call adds a row, and createTables must have run first.
     */
    void logInvocation(String invocationId, long durationMillis, Timestamp started, String description,
            String username, String schemaId);
}
