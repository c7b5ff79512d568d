package com.im.commons.db;

import com.im.commons.db.ddl.DBDatabaseInfo;

import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Access to one database: its connections and what is known about it.
 */
public interface DatabasePlatform {

    /**
     * Connections from it are released to the pool only when closed.
     */
    DataSource getDataSource();

    /** A new template on the data source, free for the caller to configure. */
    JdbcTemplate getJdbcTemplate();

    /**
     * Type, identifier limits and native types of this database.
     */
    DBDatabaseInfo getDBInfo();

    /** The schema that unqualified names are in. */
    String getDefaultSchemaName();

    /** "SCHEMA.TABLE" of every JChem property table of the database. */
    Set<String> buildJChemPropertyTableNames();
}
