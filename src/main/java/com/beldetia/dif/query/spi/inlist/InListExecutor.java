package com.beldetia.dif.query.spi.inlist;

import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.FilterQueryResolvers;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.util.AdaptiveFetchSizeComputation;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.dao.DBTableUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.util.StopWatch;

/**
 * Executor that is meant to be used for IN list queries based on their {@link InListNonSqlQueryDefinition}.
 *
 * <p>This class needs to be inherited by database-specific implementations, that need to provide:</p>
 * <ul>
 *   <li>Establishing a connection</li>
 *   <li>Creating the temporary table</li>
 *   <li>Storing the values from the IN list</li>
 *   <li>Creating the query that uses the temporary table</li>
 *   <li>Cleaning up after the query is finished</li>
 * </ul>
 *
 * <p>An IN list query '<code>SELECT a, b, c FROM table WHERE a IN (1, 2, 3, ..., 400)</code>' is processed in the following way:</p>
 * <ol>
 *   <li>A temporary table is created (e.g. <code>CREATE TEMPORARY TABLE name ( ID INTEGER PRIMARY KEY )</code>).</li>
 *   <li>The values are inserted into the temporary table (e.g. <code>INSERT INTO name (ID) VALUES (1), (2), (3), ..., (400)</code>).</li>
 *   <li>A new query is executed with an <code>INNER JOIN</code>: <code>SELECT a, b, c FROM table INNER JOIN name ON (name.ID = table.a)</code></li>
 *   <li>The temporary table is cleaned up.</li>
 * </ol>
 *
 * @see FieldType
 */
public abstract class InListExecutor implements QueryExecutor {

    /** Logger of this class. */
    private static final Logger LOG = Logger.getLogger(InListExecutor.class.getName());

    /** Current execution context that provides immutable data and services that may change during execution. */
    protected ExecutorContext context;

    /** The query to run, which is also located in the context. */
    protected final InListNonSqlQueryDefinition queryDef;

    /** Entity-based field. */
    protected final DFField field;

    /** Root node of the nodes the query should run on. */
    protected final DFDataTree.Vertex masterVertex;

    /** Sort directive provided in the query. */
    protected final SortDirective sort;

    /**
     * Constructor.
     *
     * @param context The initial context which already includes the query.
     */
    public InListExecutor(ExecutorContext context) {
        this.context = context;
        // The cast fails with ClassCastException unless the context holds an
        // InListNonSqlQueryDefinition.
        queryDef = (InListNonSqlQueryDefinition) context.getQueryDefinition();
        field = queryDef.getField();
        masterVertex = queryDef.getMasterVertex();
        sort = queryDef.getSort();
    }

    @Override
    public void initContext(ExecutorContext context) {
        // Only the context is replaced; queryDef, field, masterVertex and sort stay those read
        // from the context given to the constructor.
        this.context = context;
    }

    @Override
    public ExecutorContext getContext() {
        return context;
    }

    @Override
    public List<? extends Comparable<?>> run() {
        Optional<ImmutableList<Comparable<?>>> filterResult = FilterQueryResolvers.resolveFilterQuery(context);
        // A present but empty filter means nothing can pass it, so the database round trip is
        // skipped entirely.
        if (filterResult.isPresent() && filterResult.get().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<? extends Comparable<?>> ids = runInQuery();
            if (filterResult.isPresent()) {
                // The filter is copied into a HashSet so that retainAll does constant-time lookups
                // instead of scanning the list for each ID.
                Set<Comparable<?>> filter = new HashSet<>(filterResult.get());
                // retainAll modifies the list in place; this works only because a created table
                // yields a new ArrayList, and retainAll on the immutable empty list changes
                // nothing.
                ids.retainAll(filter);
            }
            return ids;
        } catch (SQLException ex) {
            // An SQL failure is logged with its stack trace and passed on to the caller, so an
            // error cannot be mistaken for no matches.
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            throw new IllegalStateException("IN list query failed", ex);
        }
    }

    /**
     * Executes the IN list query generated in the following steps:
     * <ol>
     *   <li>Get the type of the field operated on</li>
     *   <li>Get the name of the temporary table based on the field type</li>
     *   <li>Get the database connection</li>
     *   <li>Create the temporary table</li>
     *   <li>If the table is successfully created, then:
     *     <ol>
     *       <li>Insert data from the IN list into the temporary table</li>
     *       <li>Execute the query containing the join on the temporary table</li>
     *       <li>Get the IDs specified by the ID field of the entity from the result set</li>
     *       <li>Clean up the temporary table</li>
     *     </ol>
     *   </li>
     * </ol>
     * @return The IDs retrieved from the database.
     * @throws SQLException Thrown by methods related to the query execution.
     */
    private List<? extends Comparable<?>> runInQuery() throws SQLException {
        // Validation is requested, so an unsupported field throws IllegalArgumentException here
        // before any connection is opened.
        FieldType fieldType = FieldType.getType(field, true);
        String tempTableName = FieldType.getTableName(fieldType);
        Connection conn = getConnection();
        StopWatch timer = new StopWatch("Running IN query");
        timer.start("Create temporary table");
        boolean tableCreated = createTempTable(conn, fieldType, tempTableName);
        timer.stop();

        List<Comparable<?>> result = Collections.emptyList();
        // If creation reports false, nothing is inserted, queried or cleaned up, and the result
        // stays the empty list.
        if (tableCreated) {
            timer.start("Inserting data");
            insertData(conn, tempTableName);
            timer.stop();
            timer.start("execute query");
            ResultSet rs = executeQuery(conn);
            timer.stop();
            timer.start("read results");
            result = readResults(rs, field.getEntity().getIdField());
            timer.stop();
            timer.start("finalize");
            // Cleanup runs only on the normal path; an SQLException from insertData, executeQuery
            // or readResults skips it and leaves the temporary table in place.
            cleanTempTable(conn, tempTableName);
            timer.stop();
        }
        // The timings are built and printed on every run, even when the FINE level is off.
        LOG.log(Level.FINE, timer.prettyPrint());
        return result;
    }

    /**
     * Returns the {@link Connection} to use for the execution of the query.
     *
     * @return The {@link Connection} to use for the execution of the query.
     * @throws SQLException Thrown by methods that are meant to create and return a {@link Connection}.
     */
    protected abstract Connection getConnection() throws SQLException;

    /**
     * Creates the temporary table on the driver-specific connection, in which the values from the IN list will be inserted.
     *
     * <p>The table should contain at least one column, available by the name <code>ID</code>.</p>
     *
     * @param conn The connection that will later execute the query.
     * @param fieldType The type of the first column of the entity-based field this query operates on.
     * @param tempTableName The table to create.
     * @return <code>true</code> If the table was successfully created, otherwise <code>false</code>.
     */
    protected abstract boolean createTempTable(Connection conn, FieldType fieldType, String tempTableName);

    /**
     * Inserts the values from the IN list into the temporary table created before.
     *
     * @param conn The connection that will later execute the query.
     * @param tempTableName The table to insert the values into.
     * @throws SQLException Exceptions related to setting the values into the query.
     */
    protected abstract void insertData(Connection conn, String tempTableName) throws SQLException;

    /**
     * Creates and executes the query.
     *
     * <p>The temporary table is to be joined on the ID field of the main table.</p>
     *
     * @param conn The connection that executes the query.
     * @return The result set of the query.
     * @throws SQLException Exceptions related to setting the values into the query or getting the result set.
     */
    protected abstract ResultSet executeQuery(Connection conn) throws SQLException;

    /**
     * Extracts the IDs specified by the argument <code>resultField</code> from the result set generated by the query.
     *
     * @param rs The result set.
     * @param resultField The ID field of the entity whose values should be returned.
     * @return The resulting IDs for the entity.
     * @throws SQLException  Exceptions related to retrieving the values from the result set.
     */
    private List<Comparable<?>> readResults(ResultSet rs, DFField resultField) throws SQLException {
        // A LinkedHashSet removes IDs repeated by the join while keeping the order of the first
        // occurrence of each.
        Set<Comparable<?>> result = Sets.newLinkedHashSet();
        FieldType type = FieldType.getType(resultField, true);
        TableColumn col = DBTableUtils.tableColumnForField(resultField).get();
        String column = col.getColumn();
        AdaptiveFetchSizeComputation afsc = new AdaptiveFetchSizeComputation(rs);
        while (afsc.next()) {
            Comparable<?> id;
            // Only INTEGER IDs are read as ints; TEXT and ROWID IDs are read as strings. getInt
            // returns 0 for SQL NULL.
            if (type == FieldType.INTEGER) {
                id = rs.getInt(column);
            } else {
                id = rs.getString(column);
            }
            result.add(id);
        }
        // The result set is closed only when reading succeeds; an exception in the loop leaves it
        // open.
        rs.close();
        return Lists.newArrayList(result);
    }

    /**
     * Cleans up the temporary table created by IN queries.
     *
     * @param conn The connection that has to clean up the table.
     * @param tempTableName The table to clean up.
     * @throws SQLException Thrown by methods related to cleaning up a table.
     */
    protected abstract void cleanTempTable(Connection conn, String tempTableName) throws SQLException;
}
