/*
 * Builds the database access object once from a data source: the constructor opens one connection
 * to detect the product and default schema, then serves activated connections and fresh
 * JdbcTemplates from the wrapped source. Property-table discovery scans the JDBC column metadata
 * for the two JChem columns.
 */
package com.im.commons.db;

import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The {@link DatabasePlatform} of a data source; the database type and the default schema are
 * read from the connection when the platform is created.
 */
public class DatabasePlatformX implements DatabasePlatform {

    /** Columns that make a table a JChem property table (a name/value store). */
    public static final String JCHEM_PROPERTY_NAME_COLUMN = "PROPERTY_NAME";
    public static final String JCHEM_PROPERTY_VALUE_COLUMN = "PROPERTY_VALUE";

    private final DataSource dataSource;
    private final DBDatabaseInfo dbInfo;
    private final String defaultSchemaName;

    public DatabasePlatformX(DataSource dataSource) {
        // Connections are handed out activated for the user of the schema registered on them.
        this.dataSource = new ActivatingDataSource(Preconditions.checkNotNull(dataSource, "dataSource"));
        // The parameter, not the field, is used here, so this probe connection is not passed
        // through any activator.
        try (Connection c = dataSource.getConnection()) {
            // Spaces are dropped and case lowered before matching, e.g. "Apache Derby" becomes
            // "apachederby", which contains "derby".
            String product = c.getMetaData().getDatabaseProductName().replace(" ", "").toLowerCase(Locale.ROOT);
            DBType type = null;
            // Every type is tested and the last match in enum order wins.
            for (DBType t : DBType.values()) {
                if (product.contains(t.getType().toLowerCase(Locale.ROOT))) {
                    type = t;
                }
            }
            // An unknown product fails with IllegalArgumentException, so no platform exists for
            // it.
            Preconditions.checkArgument(type != null, "Unsupported database: %s", product);
            // No cartridge version is known here, so it is null.
            this.dbInfo = new DBDatabaseInfo(type, null);
            this.defaultSchemaName = c.getSchema();
        } catch (SQLException e) {
            // SQL failures become Spring's unchecked data access exception.
            throw new DataAccessResourceFailureException("Cannot connect to the database", e);
        }
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return new JdbcTemplate(dataSource);
    }

    @Override
    public DBDatabaseInfo getDBInfo() {
        return dbInfo;
    }

    @Override
    public String getDefaultSchemaName() {
        return defaultSchemaName;
    }

    /** Tables having both property columns. */
    @Override
    public Set<String> buildJChemPropertyTableNames() {
        // Two metadata passes: the first collects every table with a name column, the second keeps
        // those also having a value column; the result is a fresh mutable set, empty when none
        // match.
        Set<String> names = new HashSet<>();
        try (Connection c = dataSource.getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            Set<String> withName = new HashSet<>();
            // Null catalog and schema with table pattern % cover every table the metadata lists.
            try (ResultSet rs = md.getColumns(null, null, "%", JCHEM_PROPERTY_NAME_COLUMN)) {
                while (rs.next()) {
                    withName.add(SchemaQualifiedName.schemaPlusTable(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")));
                }
            }
            try (ResultSet rs = md.getColumns(null, null, "%", JCHEM_PROPERTY_VALUE_COLUMN)) {
                while (rs.next()) {
                    String table = SchemaQualifiedName.schemaPlusTable(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"));
                    if (withName.contains(table)) {
                        names.add(table);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessResourceFailureException("Cannot read the JChem property tables", e);
        }
        return names;
    }
}
