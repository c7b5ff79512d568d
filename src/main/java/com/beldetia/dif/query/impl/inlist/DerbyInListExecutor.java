/*
 * Derby handles IN lists through a connection from Spring's DataSourceUtils, which is the
 * transaction's connection when one is bound. createTempTable declares a SESSION table whose ID
 * column type comes from DerbyInListSelectStatement, and insertData fills it in one batch.
 * executeQuery builds a select of the entity's ids joined to that table, prepares it with SESSION
 * as the current schema, and returns a result set that closes its statement. cleanTempTable drops
 * the table and is the only method that releases the connection. The nested Provider offers this
 * executor only for IN list definitions on a Derby platform.
 */
package com.beldetia.dif.query.impl.inlist;

import com.beldetia.dif.query.api.SQLSelectStatements;
import com.beldetia.dif.query.appender.AppenderFactoryRegistry;
import com.beldetia.dif.query.builders.SelectBuilders;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import com.beldetia.dif.query.spi.inlist.FieldType;
import com.beldetia.dif.query.spi.inlist.InListExecutor;
import com.beldetia.dif.query.spi.inlist.InListNonSqlQueryDefinition;
import com.google.common.collect.ImmutableMap;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.lookup.ServiceProvider;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Runs an IN list on Derby through a declared temporary table in the SESSION schema, on the
 * connection of the running transaction: the rows of the field's entity whose value is in the
 * table, sorted by the query's sort on that entity.
 */
final class DerbyInListExecutor extends InListExecutor {

    private static final Logger LOG = Logger.getLogger(DerbyInListExecutor.class.getName());
    /**
     * Derby accepts declared global temporary tables only in the SESSION schema, so every
     * statement on the table qualifies it with this name.
     */
    private static final String SESSION = "SESSION";

    /**
     * Gives the data source for connections and the database info for building the select.
     */
    private final DatabasePlatform platform;

    DerbyInListExecutor(ExecutorContext context, DatabasePlatform platform) {
        super(context);
        this.platform = platform;
    }

    @Override
    protected Connection getConnection() {
        // Any connection got here must be handed back through DataSourceUtils.releaseConnection,
        // which cleanTempTable does.
        return DataSourceUtils.getConnection(platform.getDataSource());
    }

    @Override
    protected boolean createTempTable(Connection conn, FieldType fieldType, String tempTableName) {
        try (Statement stmt = conn.createStatement()) {
            // PRESERVE ROWS keeps the inserted values across commits on this connection, and Derby
            // requires NOT LOGGED for such tables. The column is BIGINT for integer fields and
            // VARCHAR of the text maximum for other fields.
            stmt.execute("DECLARE GLOBAL TEMPORARY TABLE " + SESSION + "." + tempTableName + " (ID "
                    + DerbyInListSelectStatement.getColumnDefinition(fieldType) + ") ON COMMIT PRESERVE ROWS NOT LOGGED");
            return true;
        } catch (SQLException ex) {
            // Failure is logged and reported as false instead of thrown, leaving the decision to
            // the caller.
            LOG.log(Level.SEVERE, "Cannot create the temporary table " + tempTableName, ex);
            return false;
        }
    }

    @Override
    protected void insertData(Connection conn, String tempTableName) throws SQLException {
        // A single prepared insert is reused, one parameter per row; with no values, the batch is
        // empty and executes nothing.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + SESSION + "." + tempTableName + " (ID) VALUES (?)")) {
            for (Object value : queryDef.getValues()) {
                // setObject leaves the mapping from the Java value to the column type to the
                // driver.
                ps.setObject(1, value);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    @Override
    protected ResultSet executeQuery(Connection conn) throws SQLException {
        AppenderFactory appenderFactory = AppenderFactoryRegistry.create(platform.getDBInfo());
        SQLSelectStatement select = new DerbyInListSelectStatement(SQLSelectStatements.create(platform.getDBInfo()),
                appenderFactory, field);
        // Only sort fields on the IN list field's entity are kept. For example, a sort on A.Name
        // and B.Code for a field of A becomes a sort on A.Name. A null sort becomes an empty sort.
        SortDirective entitySort = sort == null ? SortDirective.EMPTY : SortDirective.removeFields(sort,
                sort.getFields().stream().filter(f -> !f.getEntity().equals(field.getEntity())).toList());
        // Selects the entity's id field over all data with that sort; the IN restriction comes
        // from the join in DerbyInListSelectStatement.
        SelectBuilders.create(null, field.getEntity().getIdField(), appenderFactory, ImmutableMap.of())
                .build(select, DFTermExpression.ALL_DATA, entitySort);
        String sql = select.build();
        LOG.log(Level.FINE, "IN list query: {0}", sql);
        // The select names the temporary table without schema, and Derby finds declared temporary
        // tables only in SESSION, so the statement is prepared there.
        String schema = conn.getSchema();
        PreparedStatement ps;
        // The finally restores the caller's schema even when preparing fails, so the shared
        // connection keeps its schema.
        conn.setSchema(SESSION);
        try {
            ps = conn.prepareStatement(sql);
        } finally {
            conn.setSchema(schema);
        }
        // Closing the returned result set also closes this statement, which the caller otherwise
        // could not reach.
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    @Override
    protected void cleanTempTable(Connection conn, String tempTableName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // The drop runs on the same connection that declared the table, because a declared
            // temporary table is visible only in its own connection.
            stmt.execute("DROP TABLE " + SESSION + "." + tempTableName);
        }
        DataSourceUtils.releaseConnection(conn, platform.getDataSource());
    }

    /** Runs the IN list queries of Derby schemas. */
    @ServiceProvider(service = QueryExecutorProvider.class)
    public static final class Provider implements QueryExecutorProvider {

        @Override
        public QueryExecutor getExecutor(ExecutorContext context) {
            // Returns null to decline any definition that is not an IN list without SQL.
            if (!(context.getQueryDefinition() instanceof InListNonSqlQueryDefinition)) {
                return null;
            }
            // The platform is a bean of the context's Spring application context; non-Derby
            // platforms are declined.
            DatabasePlatform platform = context.getApplicationContext().getBean(DatabasePlatform.class);
            return platform.getDBInfo().getDBType() == DBType.DERBY ? new DerbyInListExecutor(context, platform) : null;
        }
    }
}
