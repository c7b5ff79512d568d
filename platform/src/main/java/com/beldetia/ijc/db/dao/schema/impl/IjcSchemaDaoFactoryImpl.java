/*
 * Registered in the default lookup as the IjcSchemaDaoFactory, and each call makes a new JDBC DAO
 * over the given platform. The two static helpers, shared by the DAOs, check for a table in the
 * platform's default schema and create the table only when it is absent.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatform;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.lookup.ServiceProvider;
import org.springframework.jdbc.core.ConnectionCallback;

/**
 * Makes the JDBC DAOs of the metadata tables, which lie in the default schema of the platform.
 */
@ServiceProvider(service = IjcSchemaDaoFactory.class)
public final class IjcSchemaDaoFactoryImpl implements IjcSchemaDaoFactory {

    private static final Logger LOG = Logger.getLogger(IjcSchemaDaoFactoryImpl.class.getName());

    @Override
    public IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform) {
        return new JdbcMetadataDao(platform);
    }

    @Override
    public IjcLoggingDao createIjcLoggingDao(DatabasePlatform platform) {
        return new JdbcLoggingDao(platform);
    }

    @Override
    public IjcItemInventoryDao createIjcItemInventoryDao(DatabasePlatform platform) {
        return new JdbcItemInventoryDao(platform);
    }

    /** Whether the default schema holds the table, named in upper or lower case. */
    static boolean tableExists(DatabasePlatform platform, String table) {
        // Runs on one connection from the template, and a null result counts as false.
        return Boolean.TRUE.equals(platform.getJdbcTemplate().execute((ConnectionCallback<Boolean>) c -> {
            DatabaseMetaData md = c.getMetaData();
            // Tries the name as given and then in lower case, because databases store unquoted
            // names in different cases, e.g. IJC_SCHEMA_ITEM and then ijc_schema_item.
            for (String name : new String[]{table, table.toLowerCase(Locale.ROOT)}) {
                // A null catalog matches any catalog. The name is a JDBC pattern, in which an
                // underscore matches any single character.
                try (ResultSet rs = md.getTables(null, platform.getDefaultSchemaName(), name, null)) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        }));
    }

    /** Creates the table with the column definitions unless it exists. */
    static void createTable(DatabasePlatform platform, String table, String columns) {
        if (!tableExists(platform, table)) {
            // The table name and column text go into the SQL as given, unquoted, so the database
            // applies its own case.
            String sql = "CREATE TABLE " + table + " (" + columns + ")";
            LOG.log(Level.INFO, sql);
            platform.getJdbcTemplate().execute(sql);
        }
    }
}
